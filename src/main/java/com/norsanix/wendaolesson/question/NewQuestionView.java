/*
 * Wraps a WebView that hosts a JavaScript question and whiteboard page. It turns Java calls into
 * JavaScript function calls and routes page events back to a listener. Public methods either build
 * a call string and run it through WebView.evaluateJavascript on API 19 and later
 * (loadUrl("javascript:...") below that), or go through the private three-argument
 * evaluateJavascript, which passes the argument as a single-quoted string escaped by encodeParam.
 * init must run before any other call because it creates the shared Gson and registers the bridge
 * object under callbackObj. Page events reach JavaScriptEvaluator, are posted to MyHandler and are
 * dispatched by code to the one static QuestionViewListener shared by every instance.
 */
package com.norsanix.wendaolesson.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQuestionView extends WebView {

    private final Context mContext;

    /**
     * Created during field initialization, so the no-argument Handler constructor binds it to the
     * Looper of the thread that constructs the view; bridge events are therefore delivered on that
     * thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Ready-made arguments for setShowMode. Each goes through encodeParam, so the page receives it
     * as a string such as {"Mode":"Answer"}, not as an object.
     */
    public static final String K_ANSWER = "{\"Mode\":\"Answer\"}";
    public static final String K_MARKING = "{\"Mode\":\"Marking\"}";
    public static final String K_INKING = "{\"Mode\":\"Inking\"}";
    public static final String K_ERASING = "{\"Mode\":\"Erasing\"}";
    public static final String K_PREVIEW = "{\"Mode\":\"Preview\"}";

    /**
     * Static, so one listener serves every NewQuestionView: setting it from one screen replaces it
     * for all of them, and events are dropped while it is null.
     */
    private static QuestionViewListener sQuestionViewListener = null;

    public NewQuestionView(Context context) {
        super(context);
        mContext = context;
    }

    public NewQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Must be called before the page is loaded and before any other method. It creates mGson,
     * which the call builders dereference, and a registered JavaScript interface only becomes
     * visible to a page loaded after registration; QuestionService calls it before loadUrl for
     * this reason.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void init() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setSupportZoom(true);
        this.setHapticFeedbackEnabled(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportMultipleWindows(true);
        this.setSaveEnabled(false);
        mGson = new Gson();
        //添加接口
        addJavascriptInterface(new JavaScriptEvaluator(), INJECT_INTERFACE);
    }

    /**
     * Name under which JavaScriptEvaluator appears as window.callbackObj. The result wrapper built
     * in evaluateJavascript refers to the same name, so both change together.
     */
    private static final String INJECT_INTERFACE = "callbackObj";
    private Gson mGson;

    /**
     * 切换白板显示模式</br>
     * @param showModeParam
     * {"Mode":"Answer"}
     */
    public void setShowMode(String showModeParam, ValueCallback<String> valueCallback) {
        // Goes through the string-quoting overload, so showModeParam arrives in the page as a
        // single-quoted string rather than as an object literal.
        evaluateJavascript("setShowMode", showModeParam, valueCallback);
    }

    /**
     * 加载题标  题目对象的json字符串<br>
     * @param questionString questionString 题标，webView.js中定义的就是json
     */
    public void loadQuestions(final String questionString, final ValueCallback<String> valueCallback) {
        // Posted to the view's message queue, so the script runs on the UI thread after pending
        // work even when loadQuestions is called from another thread.
        post(() -> {
            // Gson turns the bracketed text into a double-quoted, escaped JavaScript string
            // literal. For example, questionString {"Id":1} yields loadQuestions("[{\"Id\":1}]"),
            // so the page receives a string it must parse itself.
            String func = "loadQuestions("+mGson.toJson("[" + questionString + "]")+")";
            //evaluateJavascript 只能在api检查19的前提下使用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // WebView.evaluateJavascript exists only from API 19. Below that, loadUrl runs the
                // same script but returns no value, so valueCallback is not used on that path;
                // every method here that has this branch follows the same split.
                evaluateJavascript(func, valueCallback);
            } else {
                loadUrl("javascript:" + func);
            }
        });
    }

    /**
     * 删除答案和题目
     * @param valueCallback
     */
    public void clearQueContent(final ValueCallback<String> valueCallback){
        // Unlike loadQuestions this is not posted, so the caller must already be on the UI thread,
        // as WebView requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("clearQueContent", valueCallback);
        } else {
            loadUrl("javascript:clearQueContent");
        }
    }

    /**
     * 删除题目<br>
     * @param filterParam filterParam 过滤字符串:char 1字符,int 起始题号,2结束题号,string匹配字符串<br>
     */
    public void removeQuestions(String filterParam,ValueCallback<String> valueCallback) {
        evaluateJavascript("removeQuestions", filterParam, valueCallback);
    }

    /**
     * 更新新的题目<br>
     * @param questions questions:待更新的题号集合的Json字符串
     */
    public void updateQuestions(String questions,ValueCallback<String> valueCallback) {
        evaluateJavascript("updateQuestions", questions, valueCallback);
    }

    /**
     * 批量设置选择题为可批<br>
     * @param show 设置选择题为可批
     */
    public void enableOptions(boolean show,ValueCallback<String> valueCallback) {
        // Builds {"Enable":true} or {"Enable":false}, which the overload then hands to the page as
        // a quoted string.
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Enable",show);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        evaluateJavascript("enableOptions",tempJson.toString(), valueCallback);
    }

    /**
     * 批量设置选择题可见<br>
     * @param show 设置选择题可见性
     */
    public void visibleOptions(boolean show,ValueCallback<String> valueCallback) {
        // Same shape as enableOptions but with the key Visible, e.g. {"Visible":false}.
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Visible",show);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        evaluateJavascript("visibleOptions",tempJson.toString(), valueCallback);
    }

    /**
     * 保存答案<br>
     * @param questions description[out] 作答结果的Json表达:\v描述字段.object with (\v键是题号\v键值是json对象)
     */
    public void saveAnswer(String questions,ValueCallback<String> valueCallback) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The argument is a double-quoted Gson string literal, so quotes and backslashes are
            // escaped by Gson, not by encodeParam as in the overload-based methods.
            evaluateJavascript("saveAnswer("+mGson.toJson(questions)+")", valueCallback);
        } else {
            loadUrl("javascript:saveAnswer("+mGson.toJson(questions)+")");
        }
    }

    /**
     * 加载答案图片<br>
     * @param answerJsonStr answerJson:答案的Json字符串描述.object with(\v描述字段\v答案数组)
     */
    public void loadAnswer(final String answerJsonStr,ValueCallback<String> valueCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("loadAnswer("+mGson.toJson(answerJsonStr)+")", valueCallback);
        } else {
            loadUrl("javascript:loadAnswer("+mGson.toJson(answerJsonStr)+")");
        }
    }

    public void loadAnswering(String configStr,ValueCallback<String> valueCallback) {
        // Reuses the page function loadAnswer with a second argument. For example, configStr
        // {"A":1} builds loadAnswer("{\"A\":1}","Answering").
        final String config = "loadAnswer("+mGson.toJson(configStr)+",\"Answering\")";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(config, valueCallback);
        } else {
            loadUrl("javascript:" + config);
        }
    }

    public void loadMark(String markDate,ValueCallback<String> valueCallback) {
        // Builds the same loadAnswer(...,"Answering") form as loadAnswering, with markDate as the
        // first argument.
        final String config = "loadAnswer("+mGson.toJson(markDate)+",\"Answering\")";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(config, valueCallback);
        } else {
            loadUrl("javascript:" + config);
        }
    }

    /**
     * 将图片显示或隐藏<br>
     * @param showOrHideJsonStr showOrHideJsonStr:按钮的显隐状态Json字串
     */
    private void setHiddenOrShow2(String showOrHideJsonStr,ValueCallback<String> valueCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The script calls the page function setHideenOrShow2. The text comes from
            // SetHiddenOrShowParam.getJson, so the map {"Answer":true} becomes
            // setHideenOrShow2("{\"Answer\":true}").
            evaluateJavascript("setHideenOrShow2("+mGson.toJson(showOrHideJsonStr)+")", valueCallback);
        } else {
            loadUrl("javascript:setHideenOrShow2("+mGson.toJson(showOrHideJsonStr)+")");
        }
    }

    /**
     * 更新手工批改的结果<br>
     * @param marksFilter :marksFilter 对题目进行条件过滤:\v属性,值\v属性,值
     */
    public void updateAnswer(String marksFilter,ValueCallback<String> valueCallback) {
        evaluateJavascript("updateAnswer", marksFilter, valueCallback);
    }

    /**
     * 设置答案可见性<br>
     * @param show 设置答案可见性
     */
    public void visibleAnswer(boolean show,ValueCallback<String> valueCallback) {
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Visible",show);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        evaluateJavascript("visibleAnswer",tempJson.toString(), valueCallback);
    }

    /**
     * 对批改数据进行清空<br>
     * @param filter 对题目进行条件过滤:\v属性,值\v属性,值
     */
    public void clearAnswer(String filter,ValueCallback<String> valueCallback) {
        evaluateJavascript("clearAnswer", filter, valueCallback);
    }

    /**
     * 添加图层<br>
     * @param layerName 图层名字
     */
    public void appendLayer(final String layerName,ValueCallback<String> valueCallback) {
        // Unlike removeLayer and activeLayer, the name is passed as a JavaScript literal built by
        // toJsArgument. Valid JSON reaches the page as that JSON value; other text arrives as a
        // string.
        final String argument = toJsArgument(layerName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("appendLayer("+argument+")", valueCallback);
        } else {
            loadUrl("javascript:appendLayer("+argument+")");
        }
    }

    /**
     * 将参数转成js字面量: 合法的json原样传入,其余作为字符串传入
     */
    private String toJsArgument(String value) {
        try {
            // Parsing and reserializing gives a compact JSON literal for valid input. Malformed
            // text throws JsonParseException, and the fallback quotes the raw text as a JSON
            // string, so the result can be placed directly inside the call parentheses.
            JsonElement element = mGson.fromJson(value, JsonElement.class);
            return mGson.toJson(element);
        } catch (JsonParseException e) {
            return mGson.toJson(value);
        }
    }

    /**
     * 删除图层<br>
     * @param layerName 要删除的图层名字<br>
     */
    public void removeLayer(final String layerName,ValueCallback<String> valueCallback) {
        // Wraps the name as {"Name":layerName}. With a null name, org.json's put removes the key,
        // leaving {}.
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Name",layerName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        evaluateJavascript("removeLayer", tempJson.toString(), valueCallback);
    }


    /**
     * 设置图层可见性
     * @param param
     * {"v描述字段"}
     * {"Name":"layer0"}
     */
    public void visibleLayer(final String param,ValueCallback<String> valueCallback) {
        // param is passed as given, e.g. {"Name":"layer0"}, and is quoted into a string by the
        // overload.
        evaluateJavascript("visibleLayer", param, valueCallback);
    }

    /**
     * 设置图层为被激活图层<br>
     * @param layerName 要被激活置顶的图层id<br>
     * @param valueCallback  回调函数<br>
     */
    public void activeLayer( final String layerName,ValueCallback<String> valueCallback) {
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Name",layerName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        evaluateJavascript("activeLayer", tempJson.toString(), valueCallback);
    }

    /**
     * 清空指定图层内容<br>
     * @param layerName 要清空的图层名字
     */
    public void clearLayer( final String layerName,ValueCallback<String> valueCallback) {
        // Unlike removeLayer and activeLayer, layerName is not wrapped in a {"Name":...} object;
        // the raw text itself becomes the quoted argument.
        evaluateJavascript("clearLayer", layerName, valueCallback);
    }

    /**
     * 设置图层是否允许书写<br>
     * @param param
     *              "v描述字段"
     *              json 字串: {"Enable": "Mode": 0}
     * @param valueCallback
     */
    public void enableLayer( final String param,ValueCallback<String> valueCallback) {
        evaluateJavascript("enableLayer", param, valueCallback);
    }

    /**
     * 发送智能笔发送数据<br>
     * @param dataMessage
     */
    public void smartPenData(String dataMessage,ValueCallback<String> valueCallback) {
        // Passes null, so the overload emits the bare call smartPenData('...') with no result
        // wrapper.
        evaluateJavascript("smartPenData", dataMessage, null);
    }

    /**
     * 设置笔的颜色<br>
     * @param color
     */
    public void setPenColor(int color,ValueCallback<String> valueCallback) {
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Color",color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The JSONObject text is inserted unquoted, so the page receives an object literal
            // such as setPenColor({"Color":5}). setPenWidth sends the same shape as a quoted
            // string through the overload instead.
            evaluateJavascript("setPenColor("+tempJson.toString()+")", valueCallback);
        } else {
            loadUrl("javascript:setPenColor("+tempJson.toString()+")");
        }
    }

    /**
     * 设置笔的宽度<br>
     * @param width
     */
    public void setPenWidth(int width,ValueCallback<String> valueCallback) {
        JSONObject tempJson = new JSONObject();
        try {
            tempJson.put("Width",width);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        evaluateJavascript("setPenWidth", tempJson.toString(), valueCallback);

    }

    /**
     * 设置笔的模式<br>
     * @param mode
     *             笔的工作模式:Inking，指书写模式；Erasing，指擦除模式；PreViewing，指预览模式；Scroll，指滚动；
     *
     */
    public void setPenMode(String mode,ValueCallback<String> valueCallback) {
        JSONObject tempJson = new JSONObject();
        try {
            // JSONObject.toString escapes mode, so any text such as Inking still yields a valid
            // object literal, e.g. setPenMode({"Mode":"Inking"}).
            tempJson.put("Mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("setPenMode("+tempJson.toString()+")",valueCallback);
        } else {
            loadUrl("javascript:setPenMode("+tempJson.toString()+")");
        }
    }

    /**
     * 把拍照的文件插入到图层<br>
     * @param file 图片的URI地址<br>
     * 例如：{"Layer": "layer0","Url":"file:///sdcard/DCIM/111.JPG"}"
     */
    public void insertFile(final String file,ValueCallback<String> valueCallback) {
        // file is expected to already be a JSON object string like the Javadoc example; it is
        // quoted as text, not parsed.
        evaluateJavascript("insertFile", file, valueCallback);
    }

    /**
     * 对test的上一题下一题显示与隐藏控制,回调有同步和异步问题 所以需要传一个回调
     * @param questionIndex 题目索引
     * @param totalTestNum 题目总量
     */
    public  void controlHtmlPageBnt(int questionIndex, int totalTestNum,NewQuestionView newQuestionView, ControlHtmlPageCallBack controlHtmlPageCallBack) {
        // The two separate maps produce two setHideenOrShow2 calls. Only the second call carries a
        // callback, so controlHtmlPageCallBack runs once the right-button script has returned.
        HashMap<String,Boolean> leftButtonVisibility = new HashMap<String, Boolean>();
        HashMap<String,Boolean> rightButtonVisibility = new HashMap<String, Boolean>();
        //当题目大于1才有控制上一题,下一题,没有控制的这个回调
        if (totalTestNum > 1) {
            // Indices are 1-based. Index 1 of 3 hides the left button and shows the right, index 2
            // of 3 shows both, and index 3 of 3 shows the left and hides the right.
            if (questionIndex == 1){
                leftButtonVisibility.put("FanyebtnLeft", false);
            }else{
                leftButtonVisibility.put("FanyebtnLeft",true);
            }
            // Acts on the newQuestionView argument rather than on this instance. It passes no
            // callback because completion is signalled by the second call.
            newQuestionView.setHiddenOrShow2(SetHiddenOrShowParam.getJson(leftButtonVisibility),null);
            if (questionIndex == totalTestNum){
                rightButtonVisibility.put("FanyebtnRight",false);
            }else {
                rightButtonVisibility.put("FanyebtnRight",true);
            }
            newQuestionView.setHiddenOrShow2(SetHiddenOrShowParam.getJson(rightButtonVisibility),value -> {
                if (controlHtmlPageCallBack != null){
                    controlHtmlPageCallBack.callBack();
                }
            });

        }else {
            // With zero or one question no script is run, and the callback fires at once on the
            // calling thread.
            if (controlHtmlPageCallBack != null){
                controlHtmlPageCallBack.callBack();
            }
        }

    }

    /**
     * 是否显示学生的答案
     * @param isVisibleStudentAnswer
     */
    public  void setIsVisibleStudentAnswer(boolean isVisibleStudentAnswer) {
        // Each setIsVisible* method sends a one-key map such as {"StudentAnswer":false} with no
        // callback, so the caller gets no notice when the page has applied it.
        HashMap<String,Boolean>     hideenOrShow = new HashMap<String, Boolean>();
        hideenOrShow.put("StudentAnswer", isVisibleStudentAnswer);
        setHiddenOrShow2(SetHiddenOrShowParam.getJson(hideenOrShow),null);
    }

    /**
     * 是否显示下拉的选项
     * @param isVisibleSelect
     */
    public  void setIsVisibleSelect(boolean isVisibleSelect) {
        HashMap<String,Boolean>     hideenOrShow = new HashMap<String, Boolean>();
        hideenOrShow.put("Select", isVisibleSelect);
        setHiddenOrShow2(SetHiddenOrShowParam.getJson(hideenOrShow),null);

    }




    /*
    * 初始化选择按钮
     */
    public void initSelectBtn(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("initSelectBtn()", null);
        } else {
            loadUrl("javascript:initSelectBtn()");
        }
    }


    /**
     * 是否显示答案
     * @param isVisibleAnswer
     */
    public  void setIsVisibleAnswer(boolean isVisibleAnswer) {
        HashMap<String,Boolean>     hideenOrShow = new HashMap<String, Boolean>();
        hideenOrShow.put("Answer", isVisibleAnswer);
        setHiddenOrShow2(SetHiddenOrShowParam.getJson(hideenOrShow),null);
    }

    /**
     * 是否显示题标题
     * @param isVisibleTitle
     */
    public  void setIsVisibleTitle(boolean isVisibleTitle) {
        HashMap<String,Boolean>     hideenOrShow = new HashMap<String, Boolean>();
        hideenOrShow.put("Title", isVisibleTitle);
        setHiddenOrShow2(SetHiddenOrShowParam.getJson(hideenOrShow), null);
    }

    /**
     * 是否显示解析
     * @param isVisibleExplain
     */
    public  void setIsVisibleExplain(boolean isVisibleExplain) {
        HashMap<String,Boolean>     hideenOrShow = new HashMap<String, Boolean>();
        hideenOrShow.put("Explain", isVisibleExplain);
        setHiddenOrShow2(SetHiddenOrShowParam.getJson(hideenOrShow),null);
    }


    /**
     * 上个问题下个问题
     */
    public interface QuestionViewListener {
        /**
         * 下一题
         */
        void nextQuestion();

        /**
         * 上一题
         */
        void lastQuestion();

        /**
         * 拍照
         * @param layerId
         */
        void takePicture(String layerId);

        /**
         * 从相册里选取照片
         * @param layerId
         */
        void choosePicture(String layerId);
    }

    private class JavaScriptEvaluator{

        /**
         * 跳转下一题
         * @param obj
         */
        @JavascriptInterface
        public void nextQuestion(String obj){
            Message message = new Message();
            // Code 0 is for next; these codes must match the switch in MyHandler.handleMessage.
            // The obj string sent by the page is not forwarded.
            message.arg1 = 0;
            mHandler.sendMessage(message);
        }

        /**
         * 跳转上一题
         * @param obj
         */
        @JavascriptInterface
        public void lastQuestion(String obj) {
            Message message = new Message();
            message.arg1 = 1;
            mHandler.sendMessage(message);
        }

        /**
         * 拍照
         */
        @JavascriptInterface
        public void takePicture(String layerId) {
            Message message = new Message();
            message.arg1 = 2;
            // The layer id travels in obj because arg1 is taken by the code.
            message.obj = layerId;
            mHandler.sendMessage(message);
        }

        /**
         * 照片选择
         */
        @JavascriptInterface
        public void choosePicture(String layerId){
            Message message = new Message();
            message.arg1 = 3;
            message.obj = layerId;
            mHandler.sendMessage(message);
        }
    }

    public static void setQuestionViewListener(QuestionViewListener listener){
        // Static setter: it affects every instance, and passing null silences all bridge events.
        sQuestionViewListener = listener;
    }

    /**
     * 拼接 function('param') 形式的js调用并执行,有回调时包装一层回传结果的代码
     */
    private void evaluateJavascript(String function, String param, ValueCallback<String> valueCallback) {
        // Without a callback, ("setPenWidth", {"Width":3}) builds setPenWidth('{\"Width\":3}'),
        // which JavaScript reads as the string {"Width":3}. With a callback, the call is wrapped
        // in a block that declares callId, stores the call's return in result and passes
        // JSON.stringify(result) to window.callbackObj.onReceiveValue.
        StringBuilder builder = new StringBuilder();
        if (valueCallback != null) {
            // A fresh random UUID per call keeps the ids written into successive scripts distinct.
            UUID callId = UUID.randomUUID();
            Map<UUID, ValueCallback<String>> callMap = new HashMap<>();
            callMap.put(callId, valueCallback);
            builder.append("{ var callId = \"");
            builder.append(callId.toString());
            builder.append("\";");
            builder.append("var result = ");
        }
        builder.append(function);
        builder.append("('");
        // param must not be null, because encodeParam calls replaceAll on it and would throw
        // NullPointerException.
        builder.append(encodeParam(param));
        builder.append("')");
        if (valueCallback != null) {
            builder.append(";");
            builder.append("window.");
            builder.append(INJECT_INTERFACE);
            builder.append(".onReceiveValue(call_id, JSON.stringify(result));}");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(builder.toString(), null);
        } else {
            loadUrl("javascript:" + builder.toString());
        }
    }

    /**
     * 转义参数,使其能放进js的单引号字符串里
     */
    private String encodeParam(String param) {
        // Backslashes are doubled first so the backslashes added later for quotes are not doubled
        // again; for example, it's becomes it\'s. Quotes are escaped and line feeds are removed so
        // the value stays inside one single-quoted literal. replaceAll treats its pattern as a
        // regex and its replacement specially, hence the quadrupled backslashes.
        return param.replaceAll("\\\\", "\\\\\\\\").replaceAll("&", "&gt;").replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\"").replaceAll("\n", "");
    }

    /**
     * Static and holding only a WeakReference, so pending messages do not keep a discarded view
     * alive. Once the view is collected, arriving messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<NewQuestionView> mViewRef;

        MyHandler(NewQuestionView view) {
            mViewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            final NewQuestionView view = mViewRef.get();
            if (view != null) {
                // Codes match JavaScriptEvaluator: 0 next, 1 last, 2 take picture, 3 choose
                // picture. Other codes are ignored, and each case rechecks the static listener
                // because it can be cleared at any time.
                switch (msg.arg1) {
                    case 0:
                        if (sQuestionViewListener != null) {
                            sQuestionViewListener.nextQuestion();
                        }
                        break;
                    case 1:
                        if (sQuestionViewListener != null) {
                            sQuestionViewListener.lastQuestion();
                        }
                        break;
                    case 2:
                        if (sQuestionViewListener != null) {
                            sQuestionViewListener.takePicture((String) msg.obj);
                        }
                        break;
                    case 3:
                        String layerId = (String) msg.obj;
                        if (sQuestionViewListener != null) {
                            sQuestionViewListener.choosePicture(layerId);
                        }
                        break;
                }
            }
        }
    }

    /**
     *异步线程抽象类
     */
    private abstract class ParamRunnable<T1,T2> implements Runnable{
        /**
         * These fields hold the constructor's values for a subclass's run(), which the subclass
         * must supply.
         */
        T1 mParam1 =null;
        T2 mParam2 =null;
        ParamRunnable(T1 param1,T2 param2) {
            mParam1=param1;
            mParam2=param2;
        }
    }

    private class JsInteration {

    }

    /**
     * Lets the caller of controlHtmlPageBnt learn when the page-button update has finished, or
     * that none was needed.
     */
    public interface ControlHtmlPageCallBack{
        void callBack();
    }
}
