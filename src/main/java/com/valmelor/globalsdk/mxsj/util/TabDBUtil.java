/*
 * Forwards user, level and server details to TyrantdbGameTracker only while GameCons.isOpenTapdb
 * is true. Otherwise each call does nothing, except that setServer always prints the area id.
 */
package com.valmelor.globalsdk.mxsj.util;

import com.xindong.tyrantdb.TyrantdbGameTracker;
import com.valmelor.globalsdk.mxsj.cons.GameCons;

public class TabDBUtil {

	/**
	 * The user is reported as anonymous with unknown sex and a fixed age of 100. loginName is used
	 * as the account id and payloadType as the contact.
	 */
	public static void setUser(String loginName, String payloadType){
	if(GameCons.isOpenTapdb){
		String accountid = loginName;
		TyrantdbGameTracker.TGTUserType tgt_type = TyrantdbGameTracker.TGTUserType.TGTTypeAnonymous;
		TyrantdbGameTracker.TGTUserSex tgt_sex = TyrantdbGameTracker.TGTUserSex.TGTSexUnknown;
		int age = 100;
		String contact = payloadType;
		TyrantdbGameTracker.setUser(accountid, tgt_type, tgt_sex, age, contact);
	}
	}


	public static void setLevel(int level){
		if(GameCons.isOpenTapdb){
		    TyrantdbGameTracker.setLevel(level);
		}
	}


	public static void setServer(String areaid){
		System.out.println("tapdb server areaid: " + areaid);
		if(GameCons.isOpenTapdb){
		    TyrantdbGameTracker.setServer(areaid);
		}

	}
}
