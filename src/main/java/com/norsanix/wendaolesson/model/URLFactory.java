/*
 * Builds the request URLs for the mall API as static strings that are fixed once, when the class
 * is initialized. getServerDomain reads the base URL from Preferences, and every template field
 * below prefixes that domain to an endpoint path. The create* methods work in one of two ways.
 * Some return a template unchanged, for endpoints with no query string. Others fill the template's
 * printf-style placeholders through String.format, sometimes choosing the template by a CourseInfo
 * or LessonInfo type constant. setServerDomain only stores a new base URL in Preferences, so
 * templates already built here keep the domain read at class initialization.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;

import java.net.URLEncoder;

/**
 * Static utility class to create URLs
 */
@SuppressWarnings("unused")
public class URLFactory {

    public static String getServerDomain() {
        String result = Preferences.getBaseUrl();
            if ("".equalsIgnoreCase(result)){
                result = "http://mall-api.example/";
            }
        return result;
    }

    /**
     * Runs once during class initialization. Static fields initialize in textual order, so every
     * template that uses sServerDomain must stay below this line; one placed above it would
     * concatenate a null domain and start with "null".
     */
    private static String sServerDomain = getServerDomain();

    /** 正式url */
    private static String sApiBase = sServerDomain + "mallapi/init.php?action";
    /**
     * This template and the other templates without placeholders are handed out as is by their
     * create* methods; this class appends no parameters to them.
     */
    private static String sApiAdvertise = sServerDomain + "mallapi/home.php?action=adinfo";
    private static String sApiRecommendCourse = sServerDomain + "mallapi/home.php?action=prom";
    /**
     * In the templates, %d must receive an integer value and %s accepts any object. Arguments must
     * come in exactly the placeholder order; a wrong type or a missing argument makes
     * String.format throw an IllegalFormatException subclass when the URL is built.
     */
    private static String sApiHotCourse = sServerDomain + "mallapi/home.php?action=hot_goods&page=%d&page_count=%d";
    private static String sApiLikeCourse = sServerDomain + "mallapi/home.php?action=recommend_goods&page=%d&page_count=%d";
    private static String sApiMostCommentsCourse = sServerDomain + "mallapi/home.php?action=comment_goods&page=%d&page_count=%d";
    private static String sApiLatestCourse = sServerDomain + "mallapi/home.php?action=new_goods&page=%d&page_count=%d";
    /**
     * user fills the first placeholder, followed by two integers for paging, as in most of the
     * paged templates here.
     */
    private static String sApiPointsMall = sServerDomain + "mallapi/pointsShop.php?action=index&user=%s&page=%d&page_count=%d";
    private static String sApiExchangePointsMall = sServerDomain + "mallapi/pointsShop.php";
    private static String sApiCheckAnswer = sServerDomain + "mallapi/curriculum.php?action=view_answer_report&user=%s&cour_id=%s&less_id=%s";
    private static String sApiVouchersOrder = sServerDomain + "mallapi/post/order.php";
    private static String sApiPointsMallGifts = sServerDomain + "mallapi/pointsShop.php?action=points&user=%s&page=%d&page_count=%d";
    private static String sApiGiftDetail = sServerDomain + "mallapi/pointsShop.php?action=pdetail&pgid=%s";
    /**
     * The %d status slot is filled from the vouchers argument of createMyVouchersUrl.
     */
    private static String sApiMyVouchers = sServerDomain + "mallapi/mydata.php?action=my_voucher&user=%s&status=%d&page=%d&page_count=%d";
    private static String sApiWechatPay = sServerDomain + "mallapi/order.php?action=getWxprePaysn&user=%s&pay_sn=%s&product_type=%s";
    private static String sApiSelectCourse = sServerDomain + "mallapi/search.php?action=view_all&stage=%s&grade=%s&subject=%s&sort=%d&page=%d&page_count=%d";
    private static String sApiUser = sServerDomain + "mallapi/post/member.php";
    private static String sApiUserUpdate = sServerDomain + "mallapi/post/myinfo.php";
    private static String sApiUserLogoin = sServerDomain + "mallapi/post/login.php";

    /**
     * Has seven placeholders, filled only by createMyCourseUrl in the order user, page,
     * page_count, order, stage, grade, subject.
     */
    private static String sApiUserMyCourse = sServerDomain + "mallapi/mydata.php?action=my_cour2&user=%s&page=%d&page_count=%d&order=%s&stage=%s&grade=%s&subject=%s";
    private static String sApiUserCollectionCourse = sServerDomain + "mallapi/mydata.php?action=my_mark_cour&user=%s&page=%d&page_count=%d";
    private static String sApiUserCollectionSchool = sServerDomain + "mallapi/mydata.php?action=my_mark_producer&user=%s&page=%d&page_count=%d";
    private static String sApiUserCartCourse = sServerDomain + "mallapi/mydata.php?action=my_cart&user=%s&page=%d&page_count=%d";
    private static String sApiUserUpdateInfo = sServerDomain + "mallapi/mydata.php?action=my_data&user=%s";
    private static String sApiUserPointsInfo = sServerDomain + "mallapi/mydata.php?action=my_points_history&user=%s";

    private static String sApiUnreadLesson = sServerDomain + "mallapi/mydata.php?action=my_new_lesson&user=%s&page=%d&page_count=%d";
    private static String sApiCourseWrong = sServerDomain+"mallapi/mydata.php?action=my_wrong_cour&user=%s&page=%d&page_count=%d";
    private static String sApiLessonWrong = sServerDomain+"mallapi/mydata.php?action=my_wrong_less&user=%s&cour_id=%s&page=%d&page_count=%d";

    // --------------第二代课程商品详情----------------------//
    private static String sApiCourseDetail = sServerDomain + "mallapi/curriculum.php?action=view_cour_details2&id=%s&user=%s&is_login=%d";
    /**
     * Both %s slots take the course id first and then the user, matching
     * createCourseSchedulelUrl's parameter order.
     */
    private static String sApiCourseSchedule = sServerDomain + "mallapi/curriculum.php?action=myscheduleinfo&id=%s&user=%s";
    private static String sApiLessonList = sServerDomain + "mallapi/curriculum.php?action=view_cour_lessons&id=%s&user=%s";
    /**
     * The user slot holds either the user or the device id, depending on the is_login value chosen
     * in createCourseNotificationUrl.
     */
    private static String sApiNotificationList = sServerDomain + "mallapi/curriculum.php?action=view_cour_messages&id=%s&page=%d&page_count=%d&user=%s&is_login=%d";

    private static String sApiAddCourse = sServerDomain + "mallapi/post/mycourse.php";
    private static String sApiCollectCourse = sServerDomain + "mallapi/post/favorites.php";
    private static String sApiAddCart = sServerDomain + "mallapi/post/cart.php";
    private static String sApiFinishCourse = sServerDomain + "mallapi/post/confirm.php";

    private static String sApiCourseSearch = sServerDomain + "mallapi/search.php?action=search&keyword=%s&page=%d&page_count=%d";
    private static String sApiHotSearch = sServerDomain + "mallapi/search.php?action=search_hit";

    private static String sApiPostOrder = sServerDomain+"mallapi/post/order.php";
    private static String sApiPostPayment = sServerDomain + "mallapi/post/payment.php";
    private static String sApiUserBalance = sServerDomain + "mallapi/mydata.php?action=my_balance_check&user=%s";
    private static String sApiOrderNotPayedList = sServerDomain + "mallapi/order.php?action=wait_payment&user=%s&page=%d&page_count=%d";
    private static String sApiOrderPayedList = sServerDomain + "mallapi/order.php?action=have_payment&user=%s&page=%d&page_count=%d";
    private static String sApiOrderCancelledList = sServerDomain + "mallapi/order.php?action=cancel_payment&user=%s&page=%d&page_count=%d";
    private static String sApiOrderRefundingList = sServerDomain + "mallapi/order.php?action=have_payment&user=%s&page=%d&page_count=%d";
    private static String sApiOrderDetail = sServerDomain + "mallapi/order.php?action=my_order_details&user=%s&order_id=%s";

    /**
     * The placeholder order here is lesson, course, user, show. This differs from the parameter
     * order of createQuestionListUrl, which reorders its arguments to match.
     */
    private static String sApiQuestionList = sServerDomain + "mallapi/question.php?action=questions&less_id=%s&cour_id=%s&user=%s&show=%d";
    private static String sApiQuestionSubmit = sServerDomain + "mallapi/post/answer.php";

    private static String sApiCheckUpdate = sServerDomain + "mallapi/more.php?action=software&type_code=%d";

    private static String sApiSchoolSubjectCourse = sServerDomain + "mallapi/store.php?action=class_view&producer_id=%s&subject=%s&page=%d&page_count=%d";
    private static String sApiSchoolHot = sServerDomain + "mallapi/store.php?action=class_hot&producer_id=%s&page=%d&page_count=%d";
    private static String sApiSchoolLatest = sServerDomain + "mallapi/store.php?action=class_new&producer_id=%s&page=%d&page_count=%d";
    private static String sApiSchoolSubjectList = sServerDomain + "mallapi/store.php?action=class_subject&producer_id=%s";
    /**
     * Aliases the course favourites endpoint, so schools and courses are both favourited through
     * the same favorites.php address.
     */
    private static String sApiSchoolCollect = sApiCollectCourse;
    private static String sApiSchoolDetail = sServerDomain + "mallapi/store.php?action=view_store_info&id=%s&user=%s";
    private static String sApiSchoolSearch = sServerDomain + "mallapi/store.php?action=class_search&producer_id=%s&keyword=%s&page=%d&page_count=%d";
    private static String sApiFeedback = sServerDomain+"mallapi/post/feedback.php";

    private static String sApiAchievementDuration = sServerDomain + "mallapi/mydata.php?action=dur_distribution&user=%s&sday=%s";
    private static String sApiAchievementStudyreport = sServerDomain + "mallapi/mydata.php?action=study_report&user=%s";

    private static String sApiAddWatch = sServerDomain + "mallapi/post/watch.php";

    private static String sApiGetcomment = sServerDomain + "mallapi/evaluate.php?action=goods&cour_id=%s&user=%s";
    private static String sApiGetlabels = sServerDomain + "mallapi/evaluate.php?action=getLables";
    private static String sApiAddcomment = sServerDomain + "mallapi/post/evaluate.php";

    /**
     * Uses a fixed external host rather than sServerDomain, so changing the configured domain does
     * not affect it.
     */
    static String sApiGetWeiXinInfo = "https://api.weixin.qq.com/sns/userinfo";

    private static String sApiGoodSchool = sServerDomain + "mallapi/home.php?action=good_store&page=%d&page_count=%d&user=%s";

    static String sApiTeacher = sServerDomain + "mallapi/store.php?action=teacher&user=%s&id=%s&type=%d&page=%d&page_count=%d";

    static String sApiMyMessage = sServerDomain+"mallapi/mydata.php?action=view_messages&user=%s&page=%d&page_count=%d";

    static String sApiVideoStartAndEnd = sServerDomain + "mallapi/init.php?action=default_play&play_start=%s&play_end=%s";

    private static String sApiActivity = sServerDomain + "mallapi/activity.php?action=p_finishedBuy&user=%s&g_id=%d&order_sn=%s";

    private static String sApiVipPriceInfo = sServerDomain + "mallapi/vipor.php?action=getType";
    private static String sApiVipMyInfo = sServerDomain + "mallapi/vipor.php?action=getVipValidTime&user=%s";
    private static String sApiVipOrder = sServerDomain + "mallapi/post/vipor.php";

    /**
     * A null domain is ignored. The saved value is read only through getServerDomain, which this
     * class calls once when sServerDomain is initialized, so URLs built here keep the earlier
     * domain until the class is initialized again.
     */
    public static void setServerDomain(String serverDomain) {
        if (serverDomain!=null){
            Preferences.saveBaseUrl(serverDomain);
        }
    }

    /**
     * gid fills a %d slot, so it is formatted as a plain number. For example,
     * createActivityUrl("t", 5, "S1") ends with "action=p_finishedBuy&user=t&g_id=5&order_sn=S1".
     */
    public static String createActivityUrl(String token, int gid, String orderSN) {
        return String.format(sApiActivity, token, gid, orderSN);
    }

    /**
     * Throwing here, rather than leaving the constructor empty, makes even reflective
     * instantiation fail.
     */
    private URLFactory() {
        throw new UnsupportedOperationException("URLFactory can not new instance.");
    }

    public static String createAdertiseUrl() {
        return sApiAdvertise;
    }

    public static String createBaseUrl() {
        return sApiBase;
    }

    public static String createUserUrl() {
        return sApiUser;
    }

    public static String createUserUpdateUrl() {
        return sApiUserUpdate;
    }

    public static String createCollectCourseUrl() {
        return sApiCollectCourse;
    }

    public static String createCartUrl() {
        return sApiAddCart;
    }

    /**
     * This is the only method that URL-encodes an argument. All other string parameters in this
     * class are inserted verbatim, so callers must pass values that are already safe in a query
     * string.
     */
    public static String createSearchUrl(String keywords, String storeID, int page, int pageCount) {
        // Both a null reference and the literal text "null" are treated as no keyword, giving an
        // empty keyword parameter.
        if (keywords == null || "null".equals(keywords)) {
            keywords = "";
        }
        try {
            // Encodes as a form-urlencoded value, so "math 1" becomes "math+1". If encoding
            // throws, keywords keeps its unencoded value and the URL is still built.
            keywords = URLEncoder.encode(keywords, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or "null" storeID selects the global search. For example, ("math 1", null, 2, 10)
        // yields "search.php?action=search&keyword=math+1&page=2&page_count=10". Any other storeID
        // searches within that store through store.php, with producer_id set to storeID.
        if (storeID == null || "null".equals(storeID)) {
            return String.format(sApiCourseSearch, keywords, page, pageCount);
        } else {
            return String.format(sApiSchoolSearch, storeID, keywords, page, pageCount);
        }
    }

    /**
     * id becomes producer_id and subject is inserted as given; neither is encoded.
     */
    public static String createSchoolCourseUrl(String id, String subject, int page, int pageCount) {
        return String.format(sApiSchoolSubjectCourse, id, subject, page, pageCount);
    }

    public static String createSchoolHotUrl(String id, int page, int pageCount) {
        return String.format(sApiSchoolHot, id, page, pageCount);
    }

    public static String createSchoolLatestUrl(String id, int page, int pageCount) {
        return String.format(sApiSchoolLatest, id, page, pageCount);
    }

    /**
     * This overload builds the list of schools the user has collected, from mydata.php. The
     * no-argument createSchoolCollectUrl instead returns the favourites post endpoint.
     */
    public static String createSchoolCollectUrl(String user, int page, int pageCount) {
        return String.format(sApiUserCollectionSchool, user, page, pageCount);
    }

    /**
     * Only LessonInfo.TYPE_UNREAD is mapped; any other type leaves path empty, so the method
     * returns "".
     */
    public static String createLessonInfoUrl(int type, String user, int page, int pageCount) {
        String path = "";
        switch (type) {
            case LessonInfo.TYPE_UNREAD: // unread lessons
                path = String.format(sApiUnreadLesson, user, page, pageCount);
                break;
        }
        return path;
    }

    /**
     * user comes first and courseId second, matching the template's user then cour_id order.
     */
    public static String createWrongLessonUrl(String user, String courseId, int page, int pageCount) {
        return String.format(sApiLessonWrong, user, courseId, page, pageCount);
    }

    /**
     * isLogin is sent as is_login=1 or is_login=0, together with the given id and user.
     */
    public static String createCourseDetailUrl(String id, String user, boolean isLogin) {   //商品详情
        return isLogin ? String.format(sApiCourseDetail, id, user, 1) : String.format(sApiCourseDetail, id, user, 0);
    }

    public static String createCourseSchedulelUrl(String id, String user) { //日程表
        return String.format(sApiCourseSchedule, id, user);
    }

    public static String createCourseLessonUrl(String id, String user) {
        return String.format(sApiLessonList, id, user);
    }

    /**
     * When isLogin is false, the user argument is ignored: WKConst.ANDROID_DEVICE_ID fills the
     * user slot and is_login is 0.
     */
    public static String createCourseNotificationUrl(String id, int page, int pageCount, String user, boolean isLogin) {
        return isLogin ? String.format(sApiNotificationList, id, page, pageCount, user, 1) : String.format(sApiNotificationList, id, page, pageCount, WKConst.ANDROID_DEVICE_ID, 0);
    }

    public static String createUserUpdateInfoUrl(String id) {
        return String.format(sApiUserUpdateInfo, id);
    }

    public static String createUserPointsInfoUrl(String id) {
        return String.format(sApiUserPointsInfo, id);
    }

    /**
     * Handles the public course feeds that need no user. TYPE_RECOMMEND returns its template
     * without using page or pageCount. The hot, liked, most-comments and latest types fill the two
     * paging slots; for example, TYPE_HOT_COURSE with (1, 20) ends with
     * "action=hot_goods&page=1&page_count=20".
     */
    public static String createCourseInfoUrl(int type, int page, int pageCount) {
        switch (type) {
            case CourseInfo.TYPE_RECOMMEND: // recommended
                return sApiRecommendCourse;

            case CourseInfo.TYPE_HOT_COURSE: // hot
                return String.format(sApiHotCourse, page, pageCount);

            case CourseInfo.TYPE_YOU_LIKE_COURSE: // liked
                return String.format(sApiLikeCourse, page, pageCount);

            case CourseInfo.TYPE_MOST_COMMENTS_COURSE: // most comments
                return String.format(sApiMostCommentsCourse, page, pageCount);

            case CourseInfo.TYPE_LATEST_COURSE: // latest
                return String.format(sApiLatestCourse, page, pageCount);

            case CourseInfo.TYPE_SELECT_COURSE: // sorted result
                // Filtered selection needs stage, grade, subject and sort, which only the
                // six-argument createCourseInfoUrl takes.
                throw new IllegalArgumentException("Select course do not use this sort of method, try another one...");

            case CourseInfo.TYPE_USER_COURSE: // my courses
            case CourseInfo.TYPE_CART_COURSE: // cart
            case CourseInfo.TYPE_COLLECTION_COURSE: // collection
                // These types need a user, so callers must use the overload that takes one.
                throw new IllegalArgumentException("This type of course need the user token...");

            default:
                // TYPE_WRONG_TOPIC and any unknown type reach this branch and yield an empty
                // string.
                return "";
        }
    }

    public static String createMyCourseUrl(int page, int pageCount, String user, String order, String stage, String grade, String subject) {
        return String.format(sApiUserMyCourse, user, page, pageCount, order, stage, grade, subject);
    }

    /**
     * The user-bound counterpart of the three-argument overload. It rejects the public feed types
     * with an exception and returns "" for unknown types.
     */
    public static String createCourseInfoUrl(int type, int page, int pageCount, String user) {
        switch (type) {
            case CourseInfo.TYPE_USER_COURSE: // my courses
                // Uses fixed filter values. For example, (TYPE_USER_COURSE, 1, 20, "u") gives
                // "my_cour2&user=u&page=1&page_count=20&order=study&stage=0&grade=0&subject=0".
                return createMyCourseUrl(page, pageCount, user, "study", "0", "0", "0");

            case CourseInfo.TYPE_CART_COURSE: // cart
                return String.format(sApiUserCartCourse, user, page, pageCount);

            case CourseInfo.TYPE_COLLECTION_COURSE: // collection
                return String.format(sApiUserCollectionCourse, user, page, pageCount);

            case CourseInfo.TYPE_WRONG_TOPIC: // wrong answers
                return String.format(sApiCourseWrong, user, page, pageCount);

            case CourseInfo.TYPE_RECOMMEND:
            case CourseInfo.TYPE_SELECT_COURSE:
            case CourseInfo.TYPE_HOT_COURSE:
            case CourseInfo.TYPE_YOU_LIKE_COURSE:
            case CourseInfo.TYPE_MOST_COMMENTS_COURSE:
            case CourseInfo.TYPE_LATEST_COURSE:
                throw new IllegalArgumentException("This type of course do not need the user token...");

            default:
                return "";
        }
    }

    /**
     * sort fills a %d slot; stage, grade and subject are inserted as given.
     */
    public static String createCourseInfoUrl(String stage, String grade, String subject, int sort, int page, int pageCount) {
        return String.format(sApiSelectCourse, stage, grade, subject, sort, page, pageCount);
    }

    public static String createPointMallUrl(String user, int page, int pageCount) {
        return String.format(sApiPointsMall, user, page, pageCount);
    }

    public static String createVouchersOrderUrl() {
        return sApiVouchersOrder;
    }

    public static String createCheckAnswerUrl(String user, String cour_id, String less_id) {
        return String.format(sApiCheckAnswer, user, cour_id, less_id);
    }

    public static String createExchangePointsMallUrl() {
        return sApiExchangePointsMall;
    }

    public static String createPointsMallGiftsUrl(String user, int page, int pageCount) {
        return String.format(sApiPointsMallGifts, user, page, pageCount);
    }

    public static String createGiftDetailUrl(String id) {
        return String.format(sApiGiftDetail, id);
    }

    /**
     * vouchers is sent as the status filter, for example (u, 1, 1, 10) gives
     * "my_voucher&user=u&status=1&page=1&page_count=10".
     */
    public static String createMyVouchersUrl(String user, int vouchers, int page, int pageCount) {
        return String.format(sApiMyVouchers, user, vouchers, page, pageCount);
    }

    public static String createWechatPayUrl(String user, String paySn, String productType) {
        return String.format(sApiWechatPay, user, paySn, productType);
    }

    public static String createPostOrderUrl() {
        return sApiPostOrder;
    }

    public static String createHotSearchUrl() {
        return sApiHotSearch;
    }

    public static String createOrderNotPayedListUrl(String user, int page, int pageCount) {
        return String.format(sApiOrderNotPayedList, user, page, pageCount);
    }

    public static String createOrderPayedListUrl(String user, int page, int pageCount) {
        return String.format(sApiOrderPayedList, user, page, pageCount);
    }

    public static String createOrderCancelledListUrl(String user, int page, int pageCount) {
        return String.format(sApiOrderCancelledList, user, page, pageCount);
    }

    public static String createOrderRefundingListUrl(String user, int page, int pageCount) {
        return String.format(sApiOrderRefundingList, user, page, pageCount);
    }

    /**
     * The arguments are reordered to the template's lesson, course, user order before the show
     * flag is added.
     */
    public static String createQuestionListUrl(String user, String courseID, String lessonID, boolean showWrongOnly) {
        // show=0 lists only wrong answers, show=1 lists all questions
        return showWrongOnly ? String.format(sApiQuestionList, lessonID, courseID, user, 0) :
                String.format(sApiQuestionList, lessonID, courseID, user, 1);
    }

    public static String createAppUpdateUrl() {
        // The type_code value comes from Utils.getDeviceType(null) and must be an integer, because
        // it fills a %d slot.
        return String.format(sApiCheckUpdate, Utils.getDeviceType(null));
    }

    public static String createSchoolSubjectListUrl(String id) {
        return String.format(sApiSchoolSubjectList, id);
    }

    public static String createOrderDetailUrl(String user, String order) {
        return String.format(sApiOrderDetail, user, order);
    }

    public static String createFeedbackUrl(){
        return sApiFeedback;
    }

    /**
     * Forgot-password and logout both return the same login.php endpoint; this class adds nothing
     * to tell the two requests apart.
     */
    public static String createForgotPwdUrl() {
        return sApiUserLogoin;
    }

    public static String createLogoutUrl() {
        return sApiUserLogoin;
    }

    public static String createPaymentUrl() {
        return sApiPostPayment;
    }

    public static String createBalanceUrl(String id) {
        return String.format(sApiUserBalance, id);
    }

    /**
     * Returns sApiSchoolCollect, which is the same string as createCollectCourseUrl's result.
     */
    public static String createSchoolCollectUrl() {
        return sApiSchoolCollect;
    }

    public static String createSchoolDetailUrl(String id, String user) {
        return String.format(sApiSchoolDetail, id, user);
    }

    public static String createQuestionSubmitUrl() {
        return sApiQuestionSubmit;
    }

    public static String createAddCourseUrl() {
        return sApiAddCourse;
    }

    public static String createFinishCourseUrl() {
        return sApiFinishCourse;
    }

    public static String createAddWatchUrl() {
        return sApiAddWatch;
    }

    /**
     * date is inserted verbatim as the sday parameter, so its format is whatever the caller
     * passes.
     */
    public static String createAchiementDurationUrl(String user, String date) {
        return String.format(sApiAchievementDuration, user, date);
    }

    public static String createAchiementStudyReportUrl(String user) {
        return String.format(sApiAchievementStudyreport, user);
    }

    /**
     * For page below 2 the URL ends in "&page=" with no value. Otherwise the number is appended,
     * so page 3 with ("u", "c") ends with "cour_id=c&user=u&page=3".
     */
    public static String createCourseCommentUrl(String user, String cour_id, int page) {
        return page < 2 ? String.format(sApiGetcomment, cour_id, user) + "&page=" : String.format(sApiGetcomment, cour_id, user) + "&page=" + page;
    }

    public static String createGetLabelsUrl() {
        return sApiGetlabels;
    }

    public static String createAddCommentUrl() {
        return sApiAddcomment;
    }

    /**
     * The paging arguments fill the template first and user comes last, unlike most other paged
     * templates, where user leads.
     */
    public static String createGetGoodSchool(int page, int pageCount, String user) {
        return String.format(sApiGoodSchool, page, pageCount, user);
    }

    public static String createGetVipMyInfo(String user) {
        return String.format(sApiVipMyInfo, user);
    }

    public static String createGetVipPriceInfo() {
        return sApiVipPriceInfo;
    }

    public static String createVipOrder() {
        return sApiVipOrder;
    }
}
