/*
 * Wraps a native play-record manager whose handle comes from GetPlayRecordManager in the
 * constructor. Init sets its path, and setCurrentUserId picks the user and client type. The
 * current user's record is returned as a UserPlayRecord, or as null when the handle is 0.
 */
package com.selvelio.wktkernel;

public class PlayRecordManager {
	
	/**
	 * Client type values for setCurrentUserId's clientType. getCurrentClientType returns the
	 * native int without mapping it.
	 */
	public static final int kWktClientTypeNone = 0;
	public static final int kWktClientTypeTeacher = 1;
	public static final int kWktClientTypeStudent = 2;
	public static final int kWktClientTypeVisitor = 3;	
	
	private int ref = 0;
	public int getRef() {
		return ref;
	}
		
    private native int GetPlayRecordManager();

    private native int Init(int ref, String path);

    private native int set_current_user_id(int ref, int userId, int clientType);

    private native int current_user_play_record(int ref);

    private native int current_client_type(int ref);
	
	public PlayRecordManager() {
		ref = GetPlayRecordManager();
	}
	@Override
	protected void finalize() throws Throwable {
		
		   super.finalize();
	}
	
	public boolean Init(String path) {
		
		int ret = Init(ref, path);
		return ret == 0 ? true : false;
	}
	
	public boolean setCurrentUserId(int userId, int clientType) {
		
		int ret = set_current_user_id(ref, userId, clientType);
		return ret == 0 ? true : false;
	}
	
	public UserPlayRecord getCurrentUserPlayRecord() {		
		int upr_ref = current_user_play_record(ref);
		return upr_ref == 0 ? null : new UserPlayRecord(upr_ref, true);
	}
	
	public int getCurrentClientType() {		
		int client_type = current_client_type(ref);
		return client_type;
	}
}
