/*
 * Wraps an integer handle to a native whiteboard and forwards almost every call through its own
 * WhiteboardBridger, first turning Android Point, Rect, Bitmap and color ints into Wkt wrapper
 * objects whose refs are passed across. Most methods reduce the native int status to a boolean
 * where 0 means success; RemovePage, InsertGifShape and Init return the raw code. The constructors
 * decide ownership: a handle is detached in finalize unless it is zero or the object was built as
 * weak. Distance, getAngle and getTranformParam turn a three-corner polygon into rotation,
 * translation and size without crossing to native code.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

public class Whiteboard {
	
	/**
	 * Unlike the constants below, these and the fixed-position values are instance fields, so
	 * reading them needs a Whiteboard object; resolution values go to Init as resolution_standard.
	 */
	public final int kWhiteboardResolutionStandard16_9	= 0x01;
	public final int kWhiteboardResolutionStandard8_9	= 0x02;
	
	public final int kWktFixedPosNone						= 0x00;
	public final int kWktFixedPosOriginSizeAndCenter			= 0x01;
	public final int kWktFixedPosKeepAspectRatioAndFitFullScreenAndCenter = 0x14;
	public final int kWktFixedPosFitFullScreen 				= 0x28;
	
	/**
	 * Values for the type argument of RemovePage and InsertPage respectively.
	 */
	public static final int kWktWhiteboardRemovePageTypeNone		= 0;
	public static final int kWktWhiteboardRemovePageTypeCurrent		= 1;
	
	public static final int kWktWhiteboardInsertPageTypeNone		= 0;
	public static final int kWktWhiteboardInsertPageTypeBeforeCurrent		= 1;
	public static final int kWktWhiteboardInsertPageTypeBehindCurrent		= 2;
	public static final int kWktWhiteboardInsertPageTypeFirst		= 3;
	
	/**
	 * Negative codes that callers can compare against the raw int from RemovePage or
	 * InsertGifShape, since those two methods do not collapse the result to a boolean.
	 */
	public static final int kWktErrorWhiteboardCantRemoveAllPage= -20002;
	public static final int kWktErrorWhiteboardCantRemoveTemplatePage = -20003;
	public static final int kWktErrorWhiteboardOnePageAllowOneGif = -20004;
	
	public static final int kShapeTypeNone = 0;
	public static final int kShapeTypeImage = 22;
	public static final int kShapeTypePolygonGraphics = 25;
	public static final int kShapeTypeCircleGraphics = 26;
	public static final int kShapeTypeText = 27;
	public static final int kShapeTypeGif = 30;

	/**
	 * getAngle compares against this. Point coordinates are ints, so any nonzero difference is at
	 * least 1 and the test amounts to an exact zero check.
	 */
	static final float Tolerance = 0.000001f;
    /**
     * Straight-line length between two points, with the squares summed in float. For example,
     * (0,0) to (3,4) gives sqrt(9+16) = 5.
     */
    public float Distance(android.graphics.Point  pt1,android.graphics.Point  pt2){
        float dfDetailX = pt1.x - pt2.x;
        float dfDetailY = pt1.y - pt2.y;
        float dfValue = dfDetailX * dfDetailX + dfDetailY * dfDetailY;
        float dfDistance = (float) Math.sqrt(dfValue);
        return dfDistance;
    }
    /**
     * Signed angle in degrees at vertex p, turning from ray p→p2 to ray p→p3, within -180..180. It
     * is negative when the cross product is negative. Example: p=(0,0), p2=(1,0), p3=(0,1) gives
     * cross 1 and cos 0, so 90. With p3=(0,-1) the cross is -1, so -90.
     */
    public static float getAngle(android.graphics.Point p, android.graphics.Point p2, android.graphics.Point p3) {

        android.graphics.Point  vex1 = new android.graphics.Point (p2.x - p.x, p2.y - p.y);
        android.graphics.Point  vex2 = new android.graphics.Point (p3.x - p.x, p3.y - p.y);

        float angle = 0;
        boolean isCounterclockwise = false;
        // Z component of the 2D cross product. It is zero when the rays are collinear or either
        // ray has zero length.
        float forkBy12 = vex1.x * vex2.y - vex2.x * vex1.y;
        if (Math.abs(forkBy12 - 0) < Tolerance)
        {
            // When both rays are vertical, the y components decide the direction. A product of
            // zero or more means the same direction (or a zero-length ray) and gives 0; a negative
            // product means opposite rays and gives 180. The long cast keeps the product from
            // overflowing int.
            if (Math.abs(p2.x - p.x) < Tolerance && Math.abs(p3.x - p.x) < Tolerance)
            {
                if ((p2.y - p.y) * (long) (p3.y - p.y) >= 0)
                {
                    angle = 0;
                }
                else
                {
                    angle = 180.0f;
                }
            }
            else
            {
                // In every other collinear case the x components decide by the same sign rule. For
                // example, p2 equal to p makes the product 0, so the angle is 0.
                if ((p2.x - p.x) * (long) (p3.x - p.x) >= 0)
                {
                    angle = 0;
                }
                else
                {
                    angle = 180.0f;
                }
            }
        }
        else
        {
            isCounterclockwise = forkBy12 < 0;

            // Law of cosines. cc is the squared length of the side opposite the vertex, and aa and
            // bb are the squared lengths of the two rays, so cos = (aa + bb - cc) /
            // (2·sqrt(aa·bb)).
            float cc = (p3.x - p2.x) * (p3.x - p2.x) + (p3.y - p2.y) * (p3.y - p2.y);
            float aa = (p3.x - p.x) * (p3.x - p.x) + (p3.y - p.y) * (p3.y - p.y);
            float bb = (p2.x - p.x) * (p2.x - p.x) + (p2.y - p.y) * (p2.y - p.y);

            float cosa = (bb + aa - cc) / (float) (2.0f * Math.sqrt(aa * bb));

            // acos gives 0..π radians. The sign is applied before the conversion to degrees.
            angle = (float) Math.acos(cosa);

            if (isCounterclockwise) {
                angle = -angle;
            }

            angle = (float) (180.0f * angle / Math.PI);
        }
        return angle;
    }
    /**
     * pos[1] and pos[2] must be the two corners next to pos[0]. Width is |pos[0]pos[1]|, height is
     * |pos[0]pos[2]|, and the centre is the midpoint of pos[1] and pos[2]. Example:
     * (0,0),(0,100),(-50,0) gives width 100, height 50, centre (-25,50) and unrotated origin
     * (-75,25). getAngle then sees cos 0 with a positive cross product, so rotate is 90.
     */
    public TransformParam getTranformParam(Point[] pos){
        Point pt1 = pos[0];
        Point pt2 = pos[1];
        Point pt3 = pos[2];
        float width = Distance(pt1,pt2);
        float height = Distance(pt1,pt3);
        Point pt_centre = new Point();
        // Integer division truncates toward zero, and the origin and sizes are also truncated by
        // the int casts. Odd sums can therefore shift the result by one pixel.
        pt_centre.x = ( (pt2.x + pt3.x) / 2);
        pt_centre.y = ( (pt2.y + pt3.y) / 2);
        Point pt_origin = new Point();
        pt_origin.x = (int)(pt_centre.x - width /2.0f);
        pt_origin.y = (int)(pt_centre.y - height /2.0f);
        // The rotation is the angle at the centre between that unrotated origin and the actual
        // pt1. When they coincide, the collinear branch of getAngle returns 0.
        float angle =  getAngle(pt_centre,pt_origin,pt1);

        TransformParam ret = new TransformParam();
        ret.rotate = angle;
        ret.translateX = pt_origin.x;
        ret.translateY = pt_origin.y;
        ret.width = (int)width;
        ret.height = (int)height;

        return ret;
    }

	/**
	 * Result of getTranformParam. rotate uses getAngle's signed degrees, translateX/Y is the
	 * unrotated top-left corner, and width and height are truncated to ints.
	 */
	public class TransformParam{
	    public float rotate;
	    public int translateX;
	    public int translateY;
	    public int width;
	    public int height;
    }

	/**
	 * The native handle that every bridger call is keyed on. It is zero only if attaching produced
	 * zero, and in that case finalize skips detaching.
	 */
	public int getRef(){
		return wb_ref;
	}
	
	/**
	 * Callbacks handed to the bridger by setListener; this class never invokes them itself.
	 */
	public interface WhiteboardListener{
		void OnCanUndoChanged(boolean can_undo);
		void OnCanRedoChanged(boolean can_redo);
		void OnModeChanged(WhiteboardMode mode);
		void OnEditModeChanged(WhiteboardEditMode edit_mode);
		void OnPageIndexChanged(int page_index);
		void OnPageCountChanged(int page_count);
		void OnScreenOffsetChanged(Point pt_offset);
		void OnScreenCountChanged(int screen_count);
		void OnInvalidateRect(Bitmap screen, Rect rect);
	}
	
	/**
	 * One bridger per Whiteboard carries the instance calls. Static members call
	 * WhiteboardBridger's static methods instead.
	 */
	WhiteboardBridger bridger = new WhiteboardBridger();

	/**
	 * A single reusable buffer handed out by getStroke, so callers can refill the same 100 points
	 * for each AddStrokeSegment call instead of allocating.
	 */
	private Stroke stroke = new Stroke();
	private int wb_ref;
	/**
	 * Set only by the two-argument constructor. It stops finalize from detaching a handle this
	 * object does not own.
	 */
	private boolean weak;
	
	/**
	 * A refer of 0 attaches a new native whiteboard. A nonzero refer is adopted as is. In both
	 * cases weak is false, so finalize will detach the handle.
	 */
	public Whiteboard(int refer){
		weak = false;
		if(refer == 0){
			wb_ref = bridger.Attach();
		}
		else {
			wb_ref = refer;
		}
    }

    /**
     * The int weak parameter is never read. Any value produces a weak wrapper whose handle this
     * object never detaches.
     */
    public Whiteboard(int refer, int weak){
        this.weak = true;
        wb_ref = refer;
    }
	
	/**
	 * Static and global rather than per whiteboard. Only the two refs cross to native code, and
	 * getRef is called on both arguments, so neither may be null.
	 */
	public static void setDirectoryManager(WhiteboardDirectoryManager dir_manager, WhiteboardTemplateManager template_manager){
		int dir_manager_ref = dir_manager.getRef();
		int template_manager_ref = template_manager.getRef();
		WhiteboardBridger.set_whiteboard_manager(dir_manager_ref, template_manager_ref);
	}

	public Stroke getStroke(){
		return stroke;
	}
	
	/**
	 * The create and get pairs differ only in the second wrapper argument: false for shapes
	 * created here, true for shapes looked up by id. A zero ref from the bridger becomes null.
	 */
	public TextShape CreateTextShape(){
		int shape_ref = bridger.CreateTextShape(wb_ref);
		return shape_ref == 0? null :new TextShape(shape_ref, false);
	}

	public TextShape GetTextShape(int id_shape){
		int shape_ref = bridger.GetTextShape(wb_ref, id_shape);
		return shape_ref == 0 ? null :new TextShape(shape_ref, true);
	}

	public GifShape CreateGifShape(String path){
		int shape_ref = bridger.CreateGifShape(wb_ref, path);
		return shape_ref == 0 ? null : new GifShape(shape_ref, false);
	}

	public GifShape GetGifShape(int id_shape){
		int shape_ref = bridger.GetGifShape(wb_ref,id_shape);
		return shape_ref == 0 ? null : new GifShape(shape_ref, true);
	}
	
	/**
	 * The superclass finalizer runs first. A zero handle or a weak wrapper ends without calling
	 * Detach.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		if(wb_ref == 0){
			return;
		}
		if(!weak){
			bridger.Detach(wb_ref);
		}
    }

    /**
     * Returns the native status unchanged rather than a boolean. getRef is called on ws, so it
     * must not be null.
     */
    public int Init(WktSize ws, int max_screen_count, int resolution_standard, float scale_x, float scale_y){
		int size_ref = ws.getRef();
		int ret = bridger.Init(wb_ref, size_ref, max_screen_count, resolution_standard, scale_x, scale_y);
		return ret;
	}
	
	public WhiteboardMode getMode(){
		// Unknown native values map to kWhiteboardModeNone through forMode, so this never returns
		// null.
		return WhiteboardMode.forMode(bridger.getMode(wb_ref));
	}
	
	public void setMode(WhiteboardMode mode){
		int _mode = mode.mode;
		bridger.setMode(wb_ref, _mode);
	}
	
	public WhiteboardEditMode getEditMode(){
		return WhiteboardEditMode.forMode(bridger.getEditMode(wb_ref));
	}
	
	public void setEditMode(WhiteboardEditMode _edit_mode){
		int mode = _edit_mode.mode;
		bridger.setEditMode(wb_ref, mode);
	}
	
	/**
	 * The bridger returns a plain Object that is cast to WktSize. Any other runtime type throws
	 * ClassCastException, while null passes through.
	 */
	public WktSize getSizeDisplay(){
		Object size_obj = bridger.getSizeDisplay(wb_ref);
		WktSize sizeDisplay = (WktSize) size_obj;
		return sizeDisplay;
	}
	
	public void setSizeDisplay(WktSize ws){
		int size_ref = ws.getRef();
		bridger.setSizeDisplay(wb_ref, size_ref);
	}
	
	public int getPageIndex(){
		int index = bridger.getPageIndex(wb_ref);
		return index;
	}
	
	public void setPageIndex(int page_index){
		bridger.setPageIndex(wb_ref, page_index);
	}
	
	public int getBackgroundPattern(){
		int pattern = bridger.getBackgroundPattern(wb_ref);
		return pattern;
	}
	
	public void setBackgroundPattern(int pattern){
		bridger.setBackgroundPattern(wb_ref, pattern);
	}
	
	public static final int kIndicatorIconArrow = 1;
	public static final int kIndicatorIconCircle = 2;
	
	public enum IndicatorIcon{
		kIndicatorIconArrow(0);		
	 
		int icon;
		IndicatorIcon(int _icon){
			icon = _icon;
		}
		void setIcon(int _icon){
			icon = _icon;
		}
	}

	public enum WhiteboardMode{
		kWhiteboardModeNone(0),
		kWhiteboardModeEdit(1),
		kWhiteboardModePlay(2);
		
		int mode;
		WhiteboardMode(int _mode)
	    {
	       this.mode = _mode;
	    }
		/** The constant whose mode is the native value, or kWhiteboardModeNone if none is. */
		static WhiteboardMode forMode(int _mode)
	    {
	       for (WhiteboardMode m : values()) {
	          if (m.mode == _mode) {
	             return m;
	          }
	       }
	       return kWhiteboardModeNone;
	    }
	}
	
	public enum WhiteboardEditMode{
		kWhiteboardEditModeNone(0),
		kWhiteboardEditModeSelect(1),
		kWhiteboardEditModePen(2),
		kWhiteboardEditModeErase(3),
		kWhiteboardEditModeIndicator(4);
		
		int mode;
		WhiteboardEditMode(int _mode)
	    {
	       this.mode = _mode;
	    }
		/** The constant whose mode is the native value, or kWhiteboardEditModeNone if none is. */
		static WhiteboardEditMode forMode(int _mode)
	    {
	       for (WhiteboardEditMode m : values()) {
	          if (m.mode == _mode) {
	             return m;
	          }
	       }
	       return kWhiteboardEditModeNone;
	    }
	}
	
	public enum PenMode{
		kPenModeChalk(0),				//粉笔
		kPenModePen(1),					//画笔
		kPenModeFlourescene(2),			//荧光笔
		kPenModeErase(3),				//橡皮
		kPenModeRaser(4),				//激光笔
		kPenModeIndicatorIcon(5);		//指示图标
		
		int mode;
		PenMode(int _mode)
	    {
	       this.mode = _mode;
	    }
		/** The constant whose mode is the native value, or kPenModeChalk if none is. */
		static PenMode forMode(int _mode)
	    {
	       for (PenMode m : values()) {
	          if (m.mode == _mode) {
	             return m;
	          }
	       }
	       return kPenModeChalk;
	    }
	}
	
	public PenMode getPenMode(){
		return PenMode.forMode(bridger.getPenMode(wb_ref));
	}
	
	public void setPenMode(PenMode mode){
		bridger.setPenMode(wb_ref, mode.mode);
	}
	
	public float getPenSize(){
		float pen_size = bridger.getPenSize(wb_ref);
		return pen_size;
	}
	
	public void setPenSize(float size){
		bridger.setPenSize(wb_ref, size);
	}
	
	/**
	 * Color.rgb forces alpha to 255, so the result is always opaque. For example, pure red comes
	 * back as 0xFFFF0000.
	 */
	public int getPenColor(){
		Object pen_color_obj = bridger.getPenColor(wb_ref);
		WktRGB24 _rgb24 = (WktRGB24)pen_color_obj;
		int color = Color.rgb(_rgb24.getR(), _rgb24.getG(), _rgb24.getB());
		return color;
	}
	
	/**
	 * Alpha in color is dropped. Each channel is narrowed to a signed byte with the same bits, so
	 * 200 is passed as -56.
	 */
	public void setPenColor(int color){
		WktRGB24 rgb24 = new WktRGB24();
		rgb24.SetRGB24((byte)Color.red(color), (byte)Color.green(color), (byte)Color.blue(color));
		bridger.setPenColor(wb_ref,  rgb24.getRef());
	}
	
	public int getPageCount(){
		int pageCount = bridger.getPageCount(wb_ref);
		return pageCount;
	}
	
	public WktSize getPageSize(){
		Object size_obj = bridger.getPageSize(wb_ref);
		WktSize pageSize = (WktSize) size_obj;
		return pageSize;
	}
	
	public int getScreenCount(){
		int screenCount = bridger.getScreenCount(wb_ref);
		return screenCount;
	}
	
	public boolean isCanUndo(){
		boolean can = bridger.isCanUndo(wb_ref);
		return can;
	}
	
	public boolean isCanRedo(){
		boolean can = bridger.isCanRedo(wb_ref);
		return can;
	}
	
	public int getRecorderPlugIn(){
		int plugin = bridger.recorder_plugin_ref(wb_ref);
		return plugin;
	}
	
	/**
	 * Static, so the icon is registered through the global bridger entry point rather than this
	 * whiteboard's handle. It returns true only when the native result is 0.
	 */
	public static boolean AddIndicatorIcon(int type, Bitmap bitmap, Point position){
		WktImage img = new WktImage();
		img.SetBitmap(bitmap);
		WktPoint pos = new WktPoint();
		pos.SetPoint(position.x, position.y);
		int ret = WhiteboardBridger.AddIndicatorIcon(type, img.getRef(), pos.getRef());
		return ret == 0;
	}
	
	public boolean AppendPage(){
		int ret = bridger.AppendPage(wb_ref);
		return ret == 0;
	}
	
	public boolean AppendScreen(){
		int ret = bridger.AppendScreen(wb_ref);
		return ret == 0;
	}
	
	public boolean OffsetScreen(Point offset){
		WktPoint wkt_offset = new WktPoint(offset.x, offset.y);
		int ret = bridger.OffsetScreen(wb_ref, wkt_offset.getRef());
		return ret == 0;
	}
	
	public boolean EraseAll(){
		int ret = bridger.EraseAll(wb_ref);
		return ret == 0;
	}
	
	public boolean Erase(Point begin, Point end){
		WktPoint wktBegin = new WktPoint(begin.x, begin.y);
		WktPoint wktEnd = new WktPoint(end.x, end.y);
		int ret = bridger.Erase(wb_ref, wktBegin.getRef(), wktEnd.getRef());
		return ret == 0;
	}
	
	public boolean EraseShape(int shape_id){
		int ret = bridger.EraseShape(wb_ref, shape_id);
		return ret == 0;
	}
	
	/**
	 * Only the first three entries of polygon are read, so the array needs at least three points.
	 * They are wrapped in the same corner order as getTranformParam expects.
	 */
	public boolean InsertImage(Bitmap bitmap, Point[] polygon, int type){
		WktImage wktImage = new WktImage(bitmap);
		WktPolygon wktPolygon = new WktPolygon(polygon[0], polygon[1], polygon[2]);
		int ret = bridger.InsertImage(wb_ref, wktImage.getRef(), wktPolygon.getRef(), type);
		return ret == 0;
	}
	
	/**
	 * Java-side copy of a native selection. pos holds nulls until SelectAt or SelectRect fills all
	 * three corners.
	 */
	public class SelectedShape{
		public Bitmap bitmap;
		public Point[] pos = new Point[3];
		public int idShape;
		public int type;
	}
	
	/**
	 * Returns null when the bridger finds nothing at pt. Otherwise the image, the three corners,
	 * the id and the type are copied field by field, the same way SelectRect does it.
	 */
	public SelectedShape SelectAt(Point pt){
		WktPoint wktPt = new WktPoint(pt.x, pt.y);
		Object shape_obj = bridger.SelectImageAt(wb_ref, wktPt.getRef());
		if(shape_obj != null){
			WktSelectedShape _SelectedShape = (WktSelectedShape)shape_obj;
			SelectedShape selectedShape = new SelectedShape();
			WktImage _image = _SelectedShape.getImage();
			selectedShape.bitmap = _image.getBitmap();
			WktPolygon _pos = _SelectedShape.getPos();
			selectedShape.pos[0] = _pos.getPt1();
			selectedShape.pos[1] = _pos.getPt2();
			selectedShape.pos[2] = _pos.getPt3();
			selectedShape.idShape = _SelectedShape.getidShape();
			selectedShape.type = _SelectedShape.getType();
			return selectedShape;
		}
		else{
			return null;
		}
	}
	
	public boolean SetShapePos(int idShape, Point[] pos, int type){
		WktPolygon wktPolygon = new WktPolygon(pos[0], pos[1], pos[2]);
		int ret = bridger.SetShapePos(wb_ref, idShape, wktPolygon.getRef(), type);
		return ret == 0;
	}
	
	public boolean Undo(){
		int ret = bridger.Undo(wb_ref);
		return ret == 0;
	}
	
	public boolean Redo(){
		int ret = bridger.Redo(wb_ref);
		return ret == 0;
	}
	
	/**
	 * Fixed capacity of 100 points with parallel pressures. pointCount marks how many entries are
	 * valid. The points are preallocated so callers can set x and y in place without null checks.
	 */
	public class Stroke{
		public Point[] points = new Point[100];
		public byte[] pressures = new byte[100];
		public int pointCount = 0;
		public boolean lastSegment;
		public int time;
		public Stroke(){
			for(int i = 0; i < 100; i++){
				points[i] = new Point();
			}
		}

	}
	
	public boolean BeginStroke(boolean with_pressure){
		int ret = bridger.BeginStroke(wb_ref, with_pressure);
		return ret == 0;
	}
	
	/**
	 * Sends the whole 100-entry arrays plus pointCount, lastSegment and time to a new
	 * WktStrokeSegment. Entries past pointCount are passed but are outside the stated count.
	 */
	public boolean AddStrokeSegment(Stroke _stroke){
		WktStrokeSegment stroke = new WktStrokeSegment();
		stroke.SetSegment(_stroke.points, _stroke.pressures, _stroke.pointCount, _stroke.lastSegment, _stroke.time);
		int ret = bridger.AddStrokeSegment(wb_ref, stroke.getRef());
		return ret == 0;
	}
	
	public boolean EndStroke(boolean curve){
		int ret = bridger.EndStroke(wb_ref, curve);
		return ret == 0;
	}
	
	/**
	 * Android Rect edges become left, top, width and height. For example, Rect(10,20,110,70) is
	 * sent as (10,20,100,50).
	 */
	public void Redraw(Rect rect){
		WktRect _rect = new WktRect(rect.left, rect.top, rect.width(), rect.height());
		bridger.Redraw(wb_ref, _rect.getRef());
	}
	
	public void OnTimer(){
		bridger.OnTimer(wb_ref);
	}
	
	/**
	 * The first three points of pointArray form the polygon. The result is true only when the
	 * native call returns 0.
	 */
	public boolean PtInPolygon(Point pt, Point[] pointArray){
		WktPoint _pt = new WktPoint();
		_pt.SetPoint(pt.x, pt.y);
		WktPolygon _polygon = new WktPolygon();
		_polygon.SetPolygon(pointArray[0], pointArray[1], pointArray[2]);
		int ret = bridger.PtInPolygon(wb_ref, _pt.getRef(), _polygon.getRef());
		return ret == 0;
	}
	
	public void setIndicatorIcon(int type){
		bridger.set_indicator_icon(wb_ref, type);
	}
	
	/**
	 * A null bitmap sends ref 0 in place of an image.
	 */
	public void setWatermark(Bitmap watermark){
		if(watermark == null){
			bridger.set_watermark(wb_ref, 0);
		}
		else{
			WktImage image = new WktImage(watermark);
			bridger.set_watermark(wb_ref,  image.getRef());
		}
	}
	
	public boolean Save(WhiteboardDirectory dir){
		int ret = bridger.Save(wb_ref, dir.getRef());
		return ret == 0;
	}
	
	public boolean Load(WhiteboardDirectory dir){
		int ret = bridger.Load(wb_ref, dir.getRef());
		return ret == 0;
	}
	
	/**
	 * A null template sends ref 0, the same way setWatermark handles a null bitmap.
	 */
	public boolean set_template(WhiteboardTemplate dir){
		int ret;
		if(dir == null){
			ret = bridger.set_template(wb_ref, 0);
		}
		else{
			ret = bridger.set_template(wb_ref, dir.getRef());
		}
		return ret == 0;
	}
	
	/**
	 * A null package returns false without a native call. LoadFromMarkingPackage has no such
	 * check, so a null there throws on getRef.
	 */
	public boolean LoadFromAnswerPackage(AnswerPackage answerPackage){
		if(answerPackage != null){
			int ret = bridger.LoadFromAnswerPackage(wb_ref, answerPackage.getRef());
			return ret == 0;
		}
		else{
			return false;
		}
	}
	
	public boolean LoadFromMarkingPackage(MarkingPackage markingPackage){
		int ret = bridger.LoadFromMarkingPackage(wb_ref, markingPackage.getRef());
		return ret == 0;
	}
	
	public void setBackgroundColor(int color){
		WktRGB24 rgb24 = new WktRGB24();
		rgb24.SetRGB24((byte)Color.red(color), (byte)Color.green(color), (byte)Color.blue(color));
		bridger.set_background_color(wb_ref, rgb24.getRef());
	}
	
	/**
	 * A null bitmap does nothing at all; no call reaches the bridger.
	 */
	public void set_background_image (Bitmap bitmap){
		if(bitmap != null){
			WktImage image = new WktImage(bitmap);
			bridger.set_background_image(wb_ref, image.getRef());
		}
	}

	public boolean InsertGraphicsShape (GraphicsShape shape, Point[] pos){
		WktPolygon plg = new WktPolygon(pos[0], pos[1], pos[2]);
		int ret = bridger.InsertGraphicsShape(wb_ref, shape.getRef(), plg.getRef());
		return ret == 0;
	}
	
	public boolean InsertTextShape (TextShape shape, Point[] pos){
		WktPolygon plg = new WktPolygon(pos[0], pos[1], pos[2]);
		int ret = bridger.InsertTextShape(wb_ref, shape.getRef(), plg.getRef());
		return ret == 0;
	}
	
	public boolean getDirty(){
		boolean dirty = bridger.dirty(wb_ref);
		return dirty;
	}
	
	/**
	 * Returns the raw native code so callers can match it against
	 * kWktErrorWhiteboardCantRemoveAllPage and the related constants.
	 */
	public int RemovePage(int type){
		int ret = bridger.RemovePage(wb_ref, type);
		return ret;
	}
	
	public boolean InsertPage(int type){
		int ret = bridger.InsertPage(wb_ref, type);
		return ret == 0;
	}

	/**
	 * Returns -1 for a null shape or null pos without reaching native code. Otherwise it passes
	 * the native result through unchanged.
	 */
	public int InsertGifShape (GifShape shape, Point[] pos){
		if(shape == null || pos == null){
			return -1;
		}
		WktPolygon plg = new WktPolygon(pos[0], pos[1], pos[2]);
		int ret =  bridger.InsertGifShape(wb_ref, shape.getRef(), plg.getRef());
		return ret;
	}

	/**
	 * These list and shape lookups wrap nonzero refs with the flag set to true, and return null
	 * when the ref is 0.
	 */
	public AVShapeControlList getCurrentAvControlList(){
		int list_ref = bridger.current_av_control_list(wb_ref);
		return list_ref == 0 ? null : new AVShapeControlList(list_ref, true);
	}

	public AnimateShape SelectAnimateShapeInRect(WktRect rect){
		int ref = bridger.SelectAnimateShapeInRect(wb_ref, rect.getRef());
		return ref == 0 ? null : new AnimateShape(ref, true);
	}

	public AnimateShapeList getCurrentAnimateShapeList(){
		int list_ref = bridger.current_animate_shape_list(wb_ref);
		return list_ref == 0 ? null : new AnimateShapeList(list_ref, true);
	}
	
	public SelectedShape SelectRect(Rect rect){
		WktRect _rect = new WktRect(rect.left, rect.top, rect.width(), rect.height());
		Object shape_obj = bridger.SelectRect(wb_ref, _rect.getRef());
		if(shape_obj != null){
			WktSelectedShape _SelectedShape = (WktSelectedShape)shape_obj;
			SelectedShape selectedShape = new SelectedShape();
			WktImage _image = _SelectedShape.getImage();
			selectedShape.bitmap = _image.getBitmap();
			WktPolygon _pos = _SelectedShape.getPos();
			selectedShape.pos[0] = _pos.getPt1();
			selectedShape.pos[1] = _pos.getPt2();
			selectedShape.pos[2] = _pos.getPt3();
			selectedShape.idShape = _SelectedShape.getidShape();
			selectedShape.type = _SelectedShape.getType();
			return selectedShape;
		}
		else{
			return null;
		}
	}

	/**
	 * Each corner is copied into a fresh Point, so the returned array does not share Point objects
	 * with the WktPolygon. It returns null when the bridger gives no polygon.
	 */
	public Point[] getAVShapePos(AVShape shape){
		WktPolygon wkpos = (WktPolygon) bridger.GetAVShapePos(wb_ref,shape.getRef());
		if(wkpos == null){
			return null;
		}
		Point[] pos = new Point[3];
		{
			Point pt = wkpos.getPt1();
			pos[0] = new Point(pt.x,pt.y);
		}
		{
			Point pt = wkpos.getPt2();
			pos[1] = new Point(pt.x,pt.y);
		}
		{
			Point pt = wkpos.getPt3();
			pos[2] = new Point(pt.x,pt.y);
		}
		return pos;
	}

	public boolean ShowGrid(boolean visible){
		return bridger.ShowGrid(wb_ref, visible)==0;
	}

	public boolean SwitchPageTransition(boolean enable){
		int ret = bridger.SwitchPageTransition(wb_ref, enable);
		return ret == 0;
	}

	/**
	 * Stored on this whiteboard's own bridger, which is the object that later calls the
	 * WhiteboardListener methods.
	 */
	public void setListener(WhiteboardListener listener){
		bridger.setListener(listener);
	}
}
