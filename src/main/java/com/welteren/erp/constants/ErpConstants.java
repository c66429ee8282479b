/*
 * Collects the ERP backend's endpoint URLs and login values. ERP_ROOT is read once, when the class
 * loads, from the system property welteren.erp.root, with a built-in fallback, and every endpoint
 * is that root plus a fixed path. Setting the property before this class is first used therefore
 * moves all endpoints together. The credential and id fields are mutable statics that other code
 * can overwrite at runtime.
 */
package com.welteren.erp.constants;

public class ErpConstants {
    /**
     * Setting welteren.erp.root after this class has loaded has no effect, since the endpoints
     * below are built from it once.
     */
    public static final String ERP_ROOT = System.getProperty("welteren.erp.root", "http://203.0.113.28:8088/p6s");

    public static final String DES_ENCRYPT_DECRYPT_KEY = "DES_KEY_PLACEHOLDER";

    /**
     * Starts as null, unlike the other mutable login fields.
     */
    public static String WELTEREN_APPKEY;
    public static String WELTEREN_USERNAME = "USERNAME_PLACEHOLDER";
    public static String WELTEREN_PASSWORD = "PASSWORD_PLACEHOLDER";
    public static String WELTEREN_MID = "";
	
	//服务器相关地址	
	public static final String TERMINAL_LOGIN = ERP_ROOT + "/api/mgr/terminal/loginVerify";
	public static final String TERMINAL_REGISTER = ERP_ROOT + "/api/mgr/terminal/register";
	
	public static final String MODIFY_PWD_CODE = ERP_ROOT + "/api/mgr/terminal/rcode";
	public static final String MODIFY_PASSWORD = ERP_ROOT + "/api/mgr/terminal/modifyPwd";
	public static final String FORGET_PWD_CODE = ERP_ROOT + "/api/mgr/terminal/fcode";
	
	public static final String EMAIL_GET_PWD = ERP_ROOT + "/api/mgr/terminal/sendmsg";
	
	public static final String QUERY_CODE = ERP_ROOT +"/api/mgr/terminal/code";
	public static final String CHECK_CODE = ERP_ROOT +"/api/mgr/terminal/vcode";
	
	public static final String ADD_DEVICE = ERP_ROOT + "/api/mgr/userDevice/addDevice";
	public static final String REMOVE_DEVICE = ERP_ROOT + "/api/mgr/userDevice/remove";
	public static final String MODIFY_DEVICE = ERP_ROOT + "/api/mgr/userDevice/modify";
	public static final String FIND_DEVICE_BY_ACCOUNT = ERP_ROOT + "/api/mgr/userDevice/findByAccount";
	
	public static final String ADD_GROUP = ERP_ROOT + "/api/mgr/group/addGroup";
	public static final String REMOVE_GROUP = ERP_ROOT + "/api/mgr/group/removeGroup";
	public static final String MODIFY_GROUP = ERP_ROOT + "/api/mgr/group/modifyGroup";
	public static final String FIND_GROUP = ERP_ROOT + "/api/mgr/group/findGroup";
	
	public static final String MODIFY_DEMO_CENTER = ERP_ROOT + "/api/mgr/demo/modifyDemo";
	public static final String FIND_DEMO_CENTER = ERP_ROOT + "/api/mgr/demo/findDemo";
	
	public static final String ENTERPRISE_INFO = ERP_ROOT + "/api/mgr/enterprise/info";
	
	public static final String ENTERPRISE_VERIFYKEY = ERP_ROOT + "/api/mgr/enterprise/verifyKey";
}
