/*
 * Holds one role report, filled through setters, and flattens it into a map for the report form;
 * only the role level can be read back directly. Strings never set stay null and ints never set
 * stay 0.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * Role data the game reports.
 */
@Keep
public class RoleInfo {
    private int behavior;
    private String cpUid;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String serverId;
    private String serverName;
    private int coinNum;

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setCpUid(String cpUid) {
        this.cpUid = cpUid;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setCoinNum(int coinNum) {
        this.coinNum = coinNum;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    /**
     * The form fields of the role report.
     */
    public Map<String, Object> toMap() {
        // Builds a fresh HashMap on each call with snake_case keys, and all eight keys are always
        // present. For example, a report with only setRoleLevel(5) gives role_level 5, behavior 0,
        // coin_num 0, and null for role_id and the other strings.
        Map<String, Object> map = new HashMap<>();
        map.put("behavior", behavior);
        map.put("cp_uid", cpUid);
        map.put("role_id", roleId);
        map.put("role_name", roleName);
        map.put("role_level", roleLevel);
        map.put("server_id", serverId);
        map.put("server_name", serverName);
        map.put("coin_num", coinNum);
        return map;
    }
}
