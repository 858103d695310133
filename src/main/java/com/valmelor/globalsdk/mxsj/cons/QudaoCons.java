/*
 * Pairs one channel's numeric id with its string name as constants.
 */
package com.valmelor.globalsdk.mxsj.cons;

/**
 * Channel ids and names.
 */
public class QudaoCons {
    public static final int SHOU_MENG_OVERSEAS_4 = 5504;
    public static final String QUDAO_NAME_4 = "shoumeng_overseas_4";
}
