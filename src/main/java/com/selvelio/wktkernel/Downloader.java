/*
 * Java front end to a native downloader. The constructor attaches a native handle through a
 * DownloaderBridger, and finalize detaches it. Init, the task factories, StartDownload and
 * CancelDownload all pass that handle to native code, and each native status of 0 becomes true.
 * Each factory asks native code for a task of a fixed type code and wraps the returned handle in
 * the matching task class. Download events come back through the bridger's listener, not through
 * this class.
 */
package com.selvelio.wktkernel;

public class Downloader {
	/**
	 * Built when the class is initialized, so that first use already attaches a native handle; the
	 * constructor is public, so further instances with their own handles can still be made.
	 */
	private static Downloader downloader = new Downloader();

	public static Downloader getDownloader() {
		return downloader;
	}

	private int ref;

	public int getRef() {
		return ref;
	}

	/**
	 * Field initializers run before the constructor body, so the bridger exists by the time the
	 * constructor calls Attach on it.
	 */
	DownloaderBridger bridger = new DownloaderBridger();
	
	public interface DownloaderListener {
		/**
		 * Whatever int the listener returns is handed back unchanged to the native caller.
		 */
		int OnDownloadOverwrite(DownloadTask task);
		
		/**
		 * Runs on the native callback's thread, not through the handler, and its boolean goes
		 * straight back to native code.
		 */
		boolean OnDownloadFile(DownloadTask task, String url, String filename);
		void OnDownloadProgress(DownloadTask task, float progress);
		void OnDownloadCompleted(DownloadTask task, boolean suc, String error_desctiption);
	}
	
	public void setListener(DownloaderListener listener) {
		bridger.setListener(listener);
	}
	
	
	public Downloader() {
		this.ref = bridger.Attach();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// A handle of 0 is treated as "nothing attached", so no native detach is made for it.
		if (ref != 0) {
			bridger.Detach(ref);
		}
	}
	
	public boolean Init(String path) {
		int ret = bridger.Init(ref, path);
		return ret==0;
	}
	
	public QuestionDownloadTask CreateQuestionTask() {
		// Type codes 1 to 7 each select one task kind; this factory alone uses the one-argument
		// task constructor, while the others pass false as a second argument.
		int task_ref = bridger.CreateTask(ref, 1);
		QuestionDownloadTask task = new QuestionDownloadTask(task_ref);
		return task;
	}
	
	public CloudCourseDownloadTask CreateCourseTask() {
		int task_ref = bridger.CreateTask(ref, 2);
		CloudCourseDownloadTask task = new CloudCourseDownloadTask(task_ref);
		return task;
	}
	
	
	public CourseExtInfoDownloadTask CreateCourseExtInfoTask() {
		int task_ref = bridger.CreateTask(ref, 3);
		CourseExtInfoDownloadTask task = new CourseExtInfoDownloadTask(task_ref, false);
		return task;
	}

	public AnswerPackageDownloadTask CreateAnswerPackageTask() {
		int task_ref = bridger.CreateTask(ref, 4);
		AnswerPackageDownloadTask task = new AnswerPackageDownloadTask(task_ref, false);
		return task;
	}

	public MarkingPackageDownloadTask CreateMarkingPackageTask() {
		int task_ref = bridger.CreateTask(ref, 5);
		MarkingPackageDownloadTask task = new MarkingPackageDownloadTask(task_ref, false);
		return task;
	}

	public GeneralFileDownloadTask CreateGeneralFileTask() {
		int task_ref = bridger.CreateTask(ref, 6);
		GeneralFileDownloadTask task = new GeneralFileDownloadTask(task_ref, false);
		return task;
	}

	public WktActivityDownloadTask CreateActivityTask() {
		int task_ref = bridger.CreateTask(ref, 7);
		WktActivityDownloadTask task = new WktActivityDownloadTask(task_ref, false);
		return task;
	}
	
	public boolean StartDownload(DownloadTask task) {
		// The task's own handle is passed along with this downloader's handle, so the task must
		// have come from this downloader's native side.
		int ret = bridger.StartDownload(ref, task.getRef());
		return ret==0;
	}
	
	public boolean CancelDownload(DownloadTask task) {
		int ret = bridger.CancelDownload(ref, task.getRef());
		return ret==0;
	}

}
