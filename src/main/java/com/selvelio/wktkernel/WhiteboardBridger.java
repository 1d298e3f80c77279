/*
 * Relays whiteboard events to a Whiteboard.WhiteboardListener on the thread that built the
 * bridger, and declares the native calls that act on a whiteboard handle. Each public On* method
 * packs its event into an android.os.Message: a kMessage* code goes in what, scalars in arg1 and
 * objects in obj. The method then posts the message to handler, and handleMessage decodes the same
 * fields and calls the matching listener method. Most native methods take an int whiteboard_ref as
 * their first argument, and the other int parameters ending in _ref take handles of the kind the
 * getRef methods in this package return.
 */
package com.selvelio.wktkernel;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

public class WhiteboardBridger {
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that runs the constructor. That thread must have a Looper, and every listener callback runs
	 * on it, in the order the messages were sent.
	 */
	Handler handler;
	/**
	 * Message codes shared by the On* senders and handleMessage. Each sender's code must match
	 * exactly one case below, so the values must stay distinct.
	 */
	final int kMessageModeChanged = 1;
	final int kMessageEditModeChanged = 2;
	final int kMessageCanUndoChanged = 3;
	final int kMessageCanRedoChanged = 4;
	final int kMessagePageIndexChanged = 5;
	final int kMessageScreenCountChanged = 6;
	final int kMessageScreenOffsetChanged = 7;
	final int kMessageInvalidateRect = 8;
	final int kMessagePageCountChanged = 9;
	
	WhiteboardBridger() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case kMessageModeChanged:
				{
					// arg1 carries the raw int mode, and WhiteboardMode.forMode maps it back to
					// the enum here on the handler thread.
					listener.OnModeChanged(Whiteboard.WhiteboardMode.forMode(msg.arg1));
				}
				break;
				case kMessageEditModeChanged:
				{
					listener.OnEditModeChanged(Whiteboard.WhiteboardEditMode.forMode(msg.arg1));
				}
				break;
				case kMessageCanUndoChanged:
					// Booleans travel as 1 or 0 in arg1, and only 1 decodes to true, so any other
					// value reads as false.
					listener.OnCanUndoChanged(msg.arg1 == 1 ? true : false);
					break;
				case kMessageCanRedoChanged:
					listener.OnCanRedoChanged(msg.arg1 == 1 ? true : false);
					break;
				case kMessagePageIndexChanged:
					listener.OnPageIndexChanged(msg.arg1);
					break;
				case kMessageScreenCountChanged:
					listener.OnScreenCountChanged(msg.arg1);
					break;
				case kMessageScreenOffsetChanged:
				{
					// obj already holds an android Point that OnScreenOffsetChanged converted on
					// the sending thread, so no WktPoint reaches the handler.
					Point point = (Point)msg.obj;
					listener.OnScreenOffsetChanged(point);
				}
				break;
				case kMessageInvalidateRect:
				{
					// Unpacks the pair built in OnInvalidateRect and hands the listener the
					// image's bitmap and the rect's Rect. The WktImage is disposed right after the
					// listener returns, so each invalidate message owns its image until delivery.
					InvalidateRectObject iro = (InvalidateRectObject)msg.obj;
					listener.OnInvalidateRect(iro.image.getBitmap(), iro.rect.GetRect());
					iro.image.Dispose();
				}
				break;
				case kMessagePageCountChanged:
					listener.OnPageCountChanged(msg.arg1);
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Read by handleMessage for every message, and each case calls it with no check. It therefore
	 * has to be set before the first event is posted.
	 */
	private Whiteboard.WhiteboardListener listener;
	public void setListener(Whiteboard.WhiteboardListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Each On* sender creates a new Message, queues it with sendMessage and returns at once. The
	 * listener call happens later, on the handler's thread.
	 */
	public void OnModeChanged(int mode) {
		Message msg = new Message();
		msg.what = kMessageModeChanged;
		msg.arg1 = mode;
		handler.sendMessage(msg);
	}
	
	public void OnEditModeChanged(int mode) {
		Message msg = new Message();
		msg.what = kMessageEditModeChanged;
		msg.arg1 = mode;
		handler.sendMessage(msg);
	}
	
	public void OnCanUndoChanged(boolean can) {
		Message msg = new Message();
		msg.what = kMessageCanUndoChanged;
		// Encoded as 1 or 0 to fit in arg1, and handleMessage decodes it with arg1 == 1 (true
		// gives 1, false gives 0).
		msg.arg1 = can ? 1 : 0;
		handler.sendMessage(msg);
	}
	
	public void OnCanRedoChanged(boolean can) {
		Message msg = new Message();
		msg.what = kMessageCanRedoChanged;
		msg.arg1 = can ? 1 : 0;
		handler.sendMessage(msg);
	}
	
	public void OnPageIndexChanged(int index) {
		Message msg = new Message();
		msg.what = kMessagePageIndexChanged;
		msg.arg1 = index;
		handler.sendMessage(msg);
	}
	
	public void OnPageCountChanged(int count) {
		Message msg = new Message();
		msg.what = kMessagePageCountChanged;
		msg.arg1 = count;
		handler.sendMessage(msg);
	}
	
	public void OnScreenCountChanged(int count) {
		Message msg = new Message();
		msg.what = kMessageScreenCountChanged;
		msg.arg1 = count;
		handler.sendMessage(msg);
	}
	
	/**
	 * offset arrives as Object and must be a WktPoint, or the cast throws ClassCastException. It
	 * is turned into a Point here, on the caller's thread, before posting.
	 */
	public void OnScreenOffsetChanged(Object offset) {
		WktPoint wktPoint = (WktPoint)offset;
		Message msg = new Message();
		msg.what = kMessageScreenOffsetChanged;
		msg.obj = wktPoint.GetPoint();
		handler.sendMessage(msg);
	}
	
	/**
	 * The arguments must be a WktImage and a WktRect. They are wrapped together because a Message
	 * carries a single obj. The image is not disposed here, because handleMessage disposes it
	 * after delivery.
	 */
	public void OnInvalidateRect(Object image, Object rect) {
		InvalidateRectObject iro = new InvalidateRectObject();
		iro.image = (WktImage)image;
		iro.rect = (WktRect)rect;
		Message msg = new Message();
		msg.what = kMessageInvalidateRect;
		msg.obj = iro;
		handler.sendMessage(msg);
	}
	
	/**
	 * Carries the image and rect of one invalidate event inside Message.obj.
	 */
	class InvalidateRectObject {
		public WktImage image;
		public WktRect rect;
	}
	
	/**
	 * The static natives take no whiteboard handle: set_whiteboard_manager receives a directory
	 * manager handle and a template manager handle, and returns an int.
	 */
	public static native int set_whiteboard_manager(
			int directory_manager_ref,
			int template_manager_ref);

	public native void set_indicator_icon(
			int whiteboard_ref,
			int indicator_icon_ref);
	public static native int AddIndicatorIcon(int type,
			int image_ref,
			int point_ref);
	
	/**
	 * The instance natives below act on the whiteboard identified by whiteboard_ref, and most
	 * return an int status or handle.
	 */
	public native int AddStrokeSegment(
			int whiteboard_ref,
			int segment_ref);
	public native void OnTimer(int whiteboard_ref);
	
	public native int Attach();
	public native void Detach(int whiteboard_ref);
	public native int Init(int whiteboard_ref,
							int size_ref,
							int max_screen_count,
							int resolution_standard,
							float scale_x,
							float scale_y);
	public native int AppendPage(int whiteboard_ref);
	public native int InsertPage(int whiteboard_ref,int type);
	public native int RemovePage(int whiteboard_ref,int type);
	public native int AppendScreen(int whiteboard_ref);
	public native int OffsetScreen(int whiteboard_ref,int offset_ref);
	public native int Undo(int whiteboard_ref);
	public native boolean isCanUndo(int whiteboard_ref);
	public native int Redo(int whiteboard_ref);
	public native boolean isCanRedo(int whiteboard_ref);
	public native int getMode(int whiteboard_ref);
	public native void setMode(int whiteboard_ref,int mode);
	public native int getEditMode(int whiteboard_ref);
	public native void setEditMode(int whiteboard_ref,int edit_mode);
	public native void Redraw(int whiteboard_ref,int rect_ref);
	public native int getPageIndex(int whiteboard_ref);
	public native int getPageCount(int whiteboard_ref);
	public native int getScreenCount(int whiteboard_ref);
	public native int getPenMode(int whiteboard_ref);
	public native void setPenMode(int whiteboard_ref,int pen_mode);
	public native Object getPenColor(int whiteboard_ref);
	public native void setPenColor(int whiteboard_ref,int color);
	public native float getPenSize(int whiteboard_ref);
	public native void setPenSize(int whiteboard_ref,float size);
	public native void setPageIndex(int whiteboard_ref,int suspend_page_index);
	public native int getBackgroundPattern(int whiteboard_ref);
	public native void setBackgroundPattern(int whiteboard_ref,int backgroud_pattern);
	public static native int AddBackgroundPattern(int bitmap_ref,int pattern_index);
	public native int Load(int whiteboard_ref,int xml_doc_ref);
	public native int Save(int whiteboard_ref,int xml_elem_ref);
	public native Object getSizeDisplay(int whiteboard_ref);
	public native void setSizeDisplay(int whiteboard_ref,int size_display);
	public native Object getPageSize(int whiteboard_ref);
	public native boolean dirty(int whiteboard_ref);
	public native int set_background_color(int whiteboard_ref, int background_color);
	public native int set_background_image(int whiteboard_ref, int background_image_ref);
	public native int EraseAll(int whiteboard_ref);
	public native int BeginStroke(int whiteboard_ref,boolean reserve_last_stroke);
	public native int EndStroke(int whiteboard_ref,boolean can_redo);
	public native int CreateTextShape(int whiteboard_ref);
	public native int InsertTextShape(int whiteboard_ref,int text_shape_ref,int pos);
	public native int CreateGifShape(int whiteboard_ref, String gif_filename);
	public native int InsertGifShape(int whiteboard_ref, int gif_shape_ref, int pos);
	public native int GetTextShape(int whiteboard_ref,int pos);
	public native int GetGifShape(int whiteboard_ref,int pos);
	public native int EraseShape(int whiteboard_ref,int pos);
	public native int LoadFromMarkingPackage(int whiteboard_ref,int marking_xml_doc_ref);
	public native int LoadFromAnswerPackage(int whiteboard_ref,int answer_xml_doc_ref);
	public native int PtInPolygon(int whiteboard_ref,int point_ref,int polygon_ref);
	public native Object SelectImageAt(int whiteboard_ref,int pt_ref);
	public native Object SelectRect(int whiteboard_ref,int rect_ref);
	public native int SetShapePos(int whiteboard_ref,int shape_id,int polygon_ref,int type);
	public native Object GetAVShapePos(int whiteboard_ref,int shape_ref);
	public native int current_av_control_list(int whiteboard_ref);
	public native int recorder_plugin_ref(int whiteboard_ref);
	public native int current_animate_shape_list(int whiteboard_ref);
	public native int InsertGraphicsShape(int whiteboard_ref,
			int shape_ref, int polygon_ref);
	public native int InsertImage(int whiteboard_ref, 
			int image_ref, 
			int polygon_ref,
			int type
			);
	public native int SelectAnimateShapeInRect(int whiteboard_ref, int select_rect_ref);
	public native int SwitchPageTransition(int whiteboard_ref, boolean flag);
	public native int ShowGrid(int whiteboard_ref, boolean show);
	public native int set_template(int whiteboard_ref,int template_ref);
	public native void set_watermark(int whiteboard_ref,int watermark_brush_ref);
	public native int Erase(int whiteboard_ref,int begin_ref,int end_ref);
} // end WhiteboardBridger.
