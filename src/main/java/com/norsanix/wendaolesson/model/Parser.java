/*
 * Wraps the app's HTTP API calls: each public method builds a URL or a form map, sends it through
 * HttpTool, and turns the JSON reply into model objects or simple values. The usual path is that a
 * null reply from HttpTool is recorded as a network error in the caller's ErrorHandler. Otherwise
 * the top-level code and msg are copied into that handler, and the payload is read only when
 * error.success() then holds. A parse failure is recorded as an unknown error and the result is
 * dropped. The handler is an out-parameter that callers inspect afterwards. Several methods read
 * the current user's token from the Global singleton, falling back to the literal "0" when no user
 * is set.
 */
package com.norsanix.wendaolesson.model;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.fragment.CheckAnswerFragment;
import com.norsanix.wendaolesson.fragment.MoreFragment;
import com.norsanix.wendaolesson.fragment.MyPointsFragment;
import com.norsanix.wendaolesson.fragment.MyVouchersFragment;
import com.norsanix.wendaolesson.fragment.OrderDetailFragment;
import com.norsanix.wendaolesson.fragment.OrderFragment;
import com.norsanix.wendaolesson.fragment.PointsMallGiftFragment;
import com.norsanix.wendaolesson.fragment.PointsMallVouchersFragment;
import com.norsanix.wendaolesson.fragment.RecommendFragment;
import com.norsanix.wendaolesson.fragment.SchoolFragment;
import com.norsanix.wendaolesson.fragment.UserFragment;
import com.norsanix.wendaolesson.utils.HttpTool;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	/**
	 * Log tag used by parseGiftDetail; the other methods log under their own literal tags.
	 */
	private static final String TAG = Parser.class.getSimpleName();
	
	/**
	 * Private and never reassigned in this class, so submitOrder and addWatchRecord, which both
	 * read it, send the Android client value.
	 */
	private static boolean sIsAndroid = true;


	/**
	 * Private so that no instance can be created; every member is static.
	 */
	private Parser() {
	}

	/*
	 * error handler
	 */
	private static void updateErrorNetwork(ErrorHandler error) {
		// Used whenever HttpTool returns null instead of a body. The message is a localized string
		// loaded through the application context, so the application must already be running when
		// this is called.
		error.setCode(ErrorHandler.NETWORK);
		error.setMessage(CourseApplication.getContext().getString(
				R.string.str_net_server_error));
	}

	private static void updateErrorUnknown(ErrorHandler error) {
		// Replaces both code and message, so any msg copied from the server before a parse failure
		// is lost and the caller sees only the generic localized text.
		error.setCode(ErrorHandler.UNKNOWN);
		error.setMessage(CourseApplication.getContext().getString(
				R.string.str_unknown_error));
	}

	private static void updateErrorJson(ErrorHandler error, JSONObject json) {
		// If "code" is present but "msg" is missing, the code is set first and then overwritten
		// with UNKNOWN by the catch, and the message keeps whatever the handler held before this
		// call.
		try {
			error.setCode(json.getInt("code"));
			error.setMessage(json.getString("msg"));
		} catch (JSONException e) {
			// The logged class name comes from a fixed depth of the current thread's stack trace,
			// not from TAG, so it depends on how deep this helper sits below the caller.
			Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
					e.toString());
			error.setCode(ErrorHandler.UNKNOWN);
		}
	}

	/**
	 * Returns the adverts from the "ads" array in server order. Returns null after a network
	 * failure, a non-success code, or a failure on any single entry; otherwise returns a list,
	 * possibly empty.
	 */
	public static List<Advertise> parseAdvertise(ErrorHandler error) {
		String strResult = HttpTool.getStringFromUrl(URLFactory
				.createAdertiseUrl());
		List<Advertise> list = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					list = new ArrayList<>();
					JSONArray jsonArray = jsonObject.getJSONArray("ads");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Advertise ad = Advertise.fromJSON(json);
						list.add(ad);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				// Resets to null so that entries added before the failure are not returned.
				list = null;
			}
		}

		return list;
	}

	/**
	 * Nothing is returned: the whole body goes as is to ServerInfoInstance.fromGson, and no code
	 * or msg is read. On a received body the handler is left exactly as the caller passed it.
	 */
	public static void parseServerInfo(ErrorHandler error) {
		String strResult = HttpTool.getStringFromUrl(URLFactory
				.createBaseUrl());
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			ServerInfoInstance.fromGson(strResult);
		}
	}

	/**
	 * Builds one CourseSet per numbered group in the reply. Each set is keyed by the group's name
	 * and holds the courses listed for that group.
	 */
	public static List<RecommendFragment.CourseSet> parseRecommendCourseSet(ErrorHandler error) {
		// The two zeros fill the remaining URL parameters of the recommended-courses request.
		String strUrl = URLFactory.createCourseInfoUrl(CourseInfo.TYPE_RECOMMEND, 0, 0);
		String strResult = HttpTool.getStringFromUrl(strUrl);
		List<RecommendFragment.CourseSet> listCourseSet = null;

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			// Created before parsing, so callers get null only after a network failure. A
			// non-success code yields an empty list, and a parse failure yields the sets completed
			// before it.
			listCourseSet = new ArrayList<>();
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// Groups are read from "prom1" upward and stop at the first missing key. For
					// example, a reply holding prom1, prom2 and prom4 produces two sets, and prom4
					// is never read.
					int i = 1;
					while (jsonObject.has("prom" + i)) {
						JSONObject jsonProm = jsonObject.getJSONObject("prom" + i);
						// Each group object holds its entries under a key built from the same
						// number, for example "prom2_list" inside "prom2", with its title under
						// "prom2_name".
						JSONArray jsonArray = jsonProm.getJSONArray("prom" + i
								+ "_list");
						List<CourseInfo> listCourseInfo = new ArrayList<CourseInfo>();
						// The group title is used twice: as the stageId stamped on every course in
						// the group, and as the set's key.
						String stageId = jsonProm.getString("prom" + i + "_name");
						for (int j = 0; j < jsonArray.length(); j++) {
							CourseInfo info = CourseInfoInstance
									.fromGson(jsonArray.getString(j));
							// Overrides any type the parsed entry carried, so every course here
							// reads as recommended.
							info.type = CourseInfo.TYPE_RECOMMEND;
							info.stageId = stageId;
							listCourseInfo.add(info);
						}
						listCourseSet.add(new RecommendFragment.CourseSet(stageId, listCourseInfo));
						i++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

		return listCourseSet;
	}

	/**
	 * Passes the URL through unchanged and tags the courses with the three filters joined by bars.
	 * For example, stage "1", grade "7" and subject "3" give the stageId "1|7|3".
	 */
	public static List<CourseInfo> parseSelectCourseInfo(String url, int type,
			String stage, String grade, String subject, ErrorHandler error) {

		return parseCourseInfo(url, type, stage + "|" + grade + "|"
				+ subject, error);
	}

	/**
	 * Tags the courses with the type number as text. For example, type 2 gives the stageId "2".
	 */
	public static List<CourseInfo> parseCourseInfo(String url, int type,
			ErrorHandler error) {

		// The type is passed both as the numeric type and, converted to text, as the tag.
		return parseCourseInfo(url, type, String.valueOf(type), error);
	}

	/**
	 * Tags the courses with the stage id and the type joined by a bar. For example, stageId "s5"
	 * with type 2 gives "s5|2".
	 */
	public static List<CourseInfo> parseSchoolCourseInfo(String url, int type,
			String stageId, ErrorHandler error) {

		return parseCourseInfo(url, type, stageId + "|" + String.valueOf(type),
				error);
	}

	/**
	 * Shared worker for the three public overloads. It GETs the given url, reads "cour_list", and
	 * stamps each parsed course with the type and the tag the caller built, so courses fetched by
	 * different queries can be told apart later.
	 */
	private static List<CourseInfo> parseCourseInfo(String url, int type,
			String stageId, ErrorHandler error) {
		String strResult = HttpTool.getStringFromUrl(url);
		List<CourseInfo> list = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			Logger.d("###", strResult);
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					JSONArray jsonArray = jsonObject.getJSONArray("cour_list");
					// Sized to the raw entry count. Entries for which fromGson returns null are
					// skipped, so the list can end up shorter than the array.
					list = new ArrayList<CourseInfo>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						CourseInfo info = CourseInfoInstance.fromGson(jsonArray
								.getString(i));
						if (info != null) {
							info.type = type;
							info.stageId = stageId;
							list.add(info);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}

		return list;
	}

	/**
	 * Pages through the user's collected schools, with page and pageCount placed in the URL.
	 * Unlike the if/else shape used by the course methods, a network failure returns immediately.
	 */
	public static List<Producer> parseSchoolList(String token, int page,
			int pageCount, ErrorHandler error) {
		String url = URLFactory.createSchoolCollectUrl(token, page, pageCount);
		String strResult = HttpTool.getStringFromUrl(url);
		List<Producer> list = null;
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return list;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			updateErrorJson(error, jsonObject);
			if (error.success()) {
				// Reads schools from "producer_list"; entries for which Producer.fromJSON returns
				// null are left out.
				JSONArray array = jsonObject.getJSONArray("producer_list");
				list = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					Producer info = Producer.fromJSON(array.getJSONObject(i));
					if (info != null) {
						list.add(info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			list = null;
		}
		
		return list;
	}

	public static CourseDetail parseCourseDetail(String courseId, String token,
			ErrorHandler error) {
		// The login flag from Global is passed along with the token when the URL is built.
		String url = URLFactory.createCourseDetailUrl(courseId, token, Global
				.getInstance().isLogin());
		String strResult = HttpTool.getStringFromUrl(url);
		Logger.d("course_detail", strResult);
		CourseDetail detail = null;

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// The "details" field is read as a string and handed to
					// CourseDetailInstance.fromGson together with the requested courseId.
					String strJson = jsonObject.getString("details");
					detail = CourseDetailInstance.fromGson(strJson, courseId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

		return detail;
	}

	/**
	 * Returns the schedule for one course, or null when the request, the server code or the parse
	 * fails.
	 */
	public static CourseSchedule parseCourseSchedule(String courseId,
			String token, ErrorHandler error) {
		String url = URLFactory.createCourseSchedulelUrl(courseId, token);
		String strResult = HttpTool.getStringFromUrl(url);
		CourseSchedule schedule = null;

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// An array in "details" is turned into an empty schedule for courseId. Any
					// other value is read back as a string and parsed with Gson.
					Object object = jsonObject.get("details");
					if (object instanceof JSONArray) {
						schedule = CourseSchedule.fromEmpty(courseId);
					} else {
						String strJson = jsonObject.getString("details");
						schedule = CourseSchedule.fromGson(strJson);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

		return schedule;
	}

	/**
	 * Lists the lessons of one course from "less_list". The lessons are numbered in the order they
	 * are kept.
	 */
	public static List<LessonInfo> parseLessonList(String courseId,
			String token, ErrorHandler error) {
		String url = URLFactory.createCourseLessonUrl(courseId, token);
		String strResult = HttpTool.getStringFromUrl(url);
		List<LessonInfo> list = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					JSONArray jsonArray = jsonObject.getJSONArray("less_list");
					list = new ArrayList<LessonInfo>(jsonArray.length());

					for (int i = 0; i < jsonArray.length(); i++) {
						LessonInfo info = LessonInfoInstance.fromGson(jsonArray
								.getString(i));
						if (info != null) {
							list.add(info);
							// The number is taken from list.size() after the add, so it counts
							// only kept entries. For example, if the second of three entries
							// parses to null, the first and third lessons get 1 and 2.
							info.mLessonNum = list.size();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				list = null;
			}
		}

		return list;
	}

	/**
	 * Same parsing and numbering as the per-course overload, but the lessons are chosen by
	 * lessonType and paged with page and pageCount.
	 */
	public static List<LessonInfo> parseLessonList(int lessonType, String token,
			int page, int pageCount, ErrorHandler error) {
		String url = URLFactory.createLessonInfoUrl(lessonType, token, page, pageCount);
		String strResult = HttpTool.getStringFromUrl(url);
		List<LessonInfo> list = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					JSONArray jsonArray = jsonObject.getJSONArray("less_list");
					list = new ArrayList<LessonInfo>(jsonArray.length());

					for (int i = 0; i < jsonArray.length(); i++) {
						LessonInfo info = LessonInfoInstance.fromGson(jsonArray
								.getString(i));
						if (info != null) {
							list.add(info);
							// Numbering restarts at 1 on each page, because the list is rebuilt
							// for each call.
							info.mLessonNum = list.size();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				list = null;
			}
		}

		return list;
	}

	/**
	 * Lists the lessons with wrong answers for a course, paged. Entries are built from JSON
	 * objects in "less_list", and null results are skipped.
	 */
	public static List<WrongLessonInfo> parseWrongLessonList(String token,
			String courId, int page, int pageCount, ErrorHandler error) {
		String url = URLFactory.createWrongLessonUrl(token, courId, page, pageCount);
		String strResult = HttpTool.getStringFromUrl(url);
		List<WrongLessonInfo> list = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					JSONArray jsonArray = jsonObject.getJSONArray("less_list");
					list = new ArrayList<WrongLessonInfo>(jsonArray.length());

					for (int i = 0; i < jsonArray.length(); i++) {
						WrongLessonInfo info = WrongLessonInfo
								.fromJSON(jsonArray.getJSONObject(i));
						if (info != null) {
							list.add(info);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				list = null;
			}
		}

		return list;
	}

	/**
	 * Pages through a course's notifications. Each kept entry is stamped with the requested
	 * courseId, and null results from CourseNotification.fromJSON are skipped.
	 */
	public static List<CourseNotification> parseCourseNotificationList(
			String courseId, int page, int pageCount, ErrorHandler error) {
		// With no user set, the literal token "0" is sent. The login flag from Global is passed
		// separately to the URL builder.
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		
		boolean isLogin = Global.getInstance().isLogin();
		String url = URLFactory.createCourseNotificationUrl(courseId, page,
				pageCount, token, isLogin);
		String strResult = HttpTool.getStringFromUrl(url);
		Logger.d("###", strResult);
		List<CourseNotification> list = null;

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// "count" is read before the list, so a reply without it fails as a whole even
					// if "msg_list" is present.
					int count = jsonObject.getInt("count");
					if (count > 0) {
						JSONArray jsonArray = jsonObject
								.getJSONArray("msg_list");
						list = new ArrayList<CourseNotification>(
								jsonArray.length());

						for (int i = 0; i < jsonArray.length(); i++) {
							CourseNotification info = CourseNotification
									.fromJSON(jsonArray.getJSONObject(i));

							if (info != null) {
								info.courseId = courseId;
								list.add(info);
							}
						}
					} else {
						// A count of zero or less gives an empty list rather than null. Callers
						// can therefore tell an empty result from a failure, which returns null.
						list = new ArrayList<CourseNotification>();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				list = null;
			}
		}

		return list;
	}

	/**
	 * Signs in with a form post. On success it returns the user parsed from "user_infor" with the
	 * session token attached; on any failure it returns null with the handler describing why.
	 */
	public static WkUser login(String name, String passwd, int clientType,
			String macId, String clientId, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "member_sign_in");
		map.put("username", name);
		map.put("pwd", passwd);
		map.put("device", String.valueOf(clientType));
		map.put("device_mac", macId);
		map.put("device_token", clientId);
		String strResult = HttpTool.doHttpPost(URLFactory.createUserUrl(), map);
		WkUser user = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					String strJson = jsonObject.getString("user_infor");
					Logger.d("USER", strJson);
					user = WkUser.fromGSON(strJson);
					if (user != null) {
						// The token is read from the top level of the reply, beside "user_infor".
						// If it is missing, getString throws and the method reports an unknown
						// error with a null user, even though the server code said success.
						user.mToken = jsonObject.getString("token");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				user = null;
			}
		}

		return user;
	}

	/**
	 * Sends the username and email with the change_pwd action. The outcome is reported only
	 * through the handler: a network error, the server's code and msg, or an unknown error when
	 * the body is not JSON.
	 */
	public static void forgotPasswd(String name, String mail, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "change_pwd");
		map.put("username", name);
		map.put("email", mail);
		String strResult = HttpTool.doHttpPost(URLFactory.createForgotPwdUrl(), map);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

	}

	/**
	 * Posts confirm_order for one order; the token goes in the "user" field. The result is
	 * reported only through the handler.
	 */
	public static void finishCourse(String token, String orderId,
			ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "confirm_order");
		map.put("user", token);
		map.put("order_id", orderId);
		String strResult = HttpTool.doHttpPost(URLFactory.createFinishCourseUrl(), map);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Unlike the other token-bearing posts, which use "user", this request sends the token under
	 * the key "token".
	 */
	public static void logout(String token, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "logoutOp");
		map.put("token", token);
		String strResult = HttpTool.doHttpPost(URLFactory.createLogoutUrl(), map);

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Same request shape as login plus an email field, posted to the same user URL with the
	 * member_regist action. The reply is parsed the same way, including the top-level token.
	 */
	public static WkUser register(String name, String mail, String passwd,
			int clientType, String macId, String clientId, ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "member_regist");
		params.put("email", mail);
		params.put("username", name);
		params.put("pwd", passwd);
		params.put("device", String.valueOf(clientType));
		params.put("device_mac", macId);
		params.put("device_token", clientId);

		String strResult = HttpTool.doHttpPost(URLFactory.createUserUrl(), params);
		WkUser user = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// strResult is reused to hold the "user_infor" substring; the raw body is not
					// needed after this point.
					strResult = jsonObject.getString("user_infor");
					user = WkUser.fromGSON(strResult);

					if (user != null) {
						user.mToken = jsonObject.getString("token");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				user = null;
			}
		}

		return user;
	}

	/**
	 * Posts add_cour to the same URL that deleteMyCourse uses with del_cour. Only the action value
	 * tells the two apart.
	 */
	public static void addPublicCourse(String id, String token,
			ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add_cour");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(URLFactory.createAddCourseUrl(),
				params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * collectCourse and uncollectCourse post to the same URL and differ only in the action value,
	 * collect_goods or uncollect_goods.
	 */
	public static void collectCourse(String id, String token,
			ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "collect_goods");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(URLFactory.createCollectCourseUrl(),
				params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	public static void uncollectCourse(String id, String token,
			ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "uncollect_goods");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(URLFactory.createCollectCourseUrl(),
				params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Uses the no-argument form of createSchoolCollectUrl, while parseSchoolList uses the paged
	 * form. The action collect_store or uncollect_store selects the operation.
	 */
	public static void collectSchool(String id, String token, ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "collect_store");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(
				URLFactory.createSchoolCollectUrl(), params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	public static void uncollectSchool(String id, String token,
			ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "uncollect_store");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(
				URLFactory.createSchoolCollectUrl(), params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Loads one school by id. The "details" object is parsed into a Producer, which is null on any
	 * failure.
	 */
	public static Producer parseSchoolById(String id, String token,
			ErrorHandler error) {
		Producer producer = null;
		String url = URLFactory.createSchoolDetailUrl(id, token);
		String strResult = HttpTool.getStringFromUrl(url);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// jsonObject is reassigned to the nested "details" object; the outer reply is
					// not needed after the code check.
					jsonObject = jsonObject.getJSONObject("details");
					producer = Producer.fromJSON(jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

		return producer;
	}

	/**
	 * addCourseCart and removeCourseCart share the cart URL and differ only in the action value,
	 * add_cart or del_cart.
	 */
	public static void addCourseCart(String id, String token, ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add_cart");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(URLFactory.createCartUrl(), params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	public static void removeCourseCart(String id, String token,
			ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "del_cart");
		params.put("id", id);
		params.put("user", token);

		String strResult = HttpTool.doHttpPost(URLFactory.createCartUrl(), params);
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Reads the user's update badges from "my_list". Each entry yields a name, a count and a
	 * new-flag.
	 */
	public static List<UserFragment.UserUpdateInfo> parseUpdateInfo(String token,
			ErrorHandler error) {
		List<UserFragment.UserUpdateInfo> list = null;
		String url = URLFactory.createUserUpdateInfoUrl(token);
		String strResult = HttpTool.getStringFromUrl(url);

		if (strResult == null) {
			updateErrorNetwork(error);
			return list;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			updateErrorJson(error, jsonObject);

			if (error.success()) {
				JSONArray array = jsonObject.getJSONArray("my_list");
				list = new ArrayList<UserFragment.UserUpdateInfo>(array.length());
				for (int i = 0; i < array.length(); i++) {
					jsonObject = array.getJSONObject(i);
					UserFragment.UserUpdateInfo info = new UserFragment.UserUpdateInfo();
					info.mName = jsonObject.getString("name");
					// "count" is optional: an entry without it gets 0 instead of aborting the
					// whole list.
					try {
						info.mCount = jsonObject.getInt("count");
					} catch (JSONException e) {
						info.mCount = 0;
					}
					// "is_new" is required, and any nonzero value counts as new; for example 2
					// gives true and 0 gives false.
					int isNew = jsonObject.getInt("is_new");
					info.mIsNew = (isNew != 0);
					list.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			list = null;
		}

		return list;
	}

	/**
	 * Returns the point total and its history log from the "history" object, or null on failure.
	 */
	public static MyPointsFragment.WkPoints parsePointsInfo(String token, ErrorHandler error) {
		MyPointsFragment.WkPoints points = null;
		String url = URLFactory.createUserPointsInfoUrl(token);
		String result = HttpTool.getStringFromUrl(url);
		
		if (result == null) {
			updateErrorNetwork(error);
			return points;
		}

		try {
			JSONObject jsonObject = new JSONObject(result);
			updateErrorJson(error, jsonObject);

			if (error.success()) {
				// jsonObject is used as a cursor: first for the "history" object, then for each
				// log entry in turn.
				jsonObject = jsonObject.getJSONObject("history");
				points = new MyPointsFragment.WkPoints();
				points.mPoints = jsonObject.getInt("points");

				JSONArray array = jsonObject.getJSONArray("history_list");
				for (int i = 0; i < array.length(); i++) {
					jsonObject = array.getJSONObject(i);
					MyPointsFragment.WkPointLog log = new MyPointsFragment.WkPointLog();
					log.mValue = jsonObject.getInt("value");
					log.mTime = jsonObject.getString("time");
					log.mOperation = jsonObject.getString("operate");
					log.mDetail = jsonObject.getString("detail");
					Logger.d("###", log.toString());
					// Appends to the mDetails list that a new WkPoints must already provide; this
					// method never assigns that list.
					points.mDetails.add(log);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			points = null;
		}

		return points;
	}

	/**
	 * Requests the prepared payment data for a payment number and type name, using the current
	 * user's token or "0". Returns the object parsed from "data", or null.
	 */
	public static WechatPayPre parseWechatPayUrl(ErrorHandler error,
			String paySn, String typeName) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		String url = URLFactory.createWechatPayUrl(token, paySn, typeName);
		String strResult = HttpTool.getStringFromUrl(url);

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			WechatPayPre items = null;
			try {
				JSONObject object = new JSONObject(strResult);
				updateErrorJson(error, object);
				// A non-success server code is rewritten as a network error, which replaces the
				// server's msg, and null is returned.
				if (!error.success()) {
					updateErrorNetwork(error);
					return items;
				}
				String data = object.getString("data");
				Logger.d("HttpTool", data);
				// The "data" field is read as a string and mapped by WechatPayPre.fromGson.
				items = WechatPayPre.fromGson(data);
			} catch (JSONException e) {
				e.printStackTrace();
				updateErrorNetwork(error);
			}
			return items;
		}
		// Reached only after a network failure, because the else branch returns in all of its
		// paths.
		return null;
	}

	/**
	 * Returns a page of the user's vouchers with the given status. Returns null on a network
	 * failure, a non-success code or a JSON error.
	 */
	public static MyVouchersFragment.VouchersHome parseMyVouchersUrl(ErrorHandler error,
			int status, int page, int count) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		String url = URLFactory.createMyVouchersUrl(token, status, page, count);

		String strResult = HttpTool.getStringFromUrl(url);
		Logger.d("###", strResult);
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		try {
			JSONObject object = new JSONObject(strResult);
			updateErrorJson(error, object);
			if (!error.success()) {
				return null;
			}
		
			String data;
			MyVouchersFragment.VouchersHome items = new MyVouchersFragment.VouchersHome();
			JSONArray array = object.getJSONArray("voucher_list");
			// mCount is the raw array length, not the number of kept vouchers. For example, five
			// entries with one that fails to parse give mCount 5 and a list of 4.
			items.mCount = array.length();
			items.mVouchersList = new ArrayList<Vouchers>(items.mCount);
			for (int i = 0; i < items.mCount; i++) {
				data = array.getString(i);
				Vouchers info = Vouchers.fromGson(data);
				if (info != null) {
					items.mVouchersList.add(info);
				}
			}

			return items;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Loads one gift's detail from the nested "data"."pgoodsinfo" string.
	 */
	public static GiftDetail parseGiftDetail(String pointId, ErrorHandler error) {
		GiftDetail detail = null;
		String url = URLFactory.createGiftDetailUrl(pointId);
		String strResult = HttpTool.getStringFromUrl(url);
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return detail;
		}
		
		Logger.d(TAG, strResult);

		try {
			JSONObject object = new JSONObject(strResult);
			updateErrorJson(error, object);
			if (error.success()) {
				String data = object.getJSONObject("data").getString(
						"pgoodsinfo");
				detail = GiftDetail.fromGson(data);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return detail;
	}

	/**
	 * Loads the points mall front page: the advert picture from "pix" and the receivable vouchers
	 * from "voucherlist", both inside "data".
	 */
	public static PointsMallActivity.PointsMallHome parsePointsMallHome(ErrorHandler error, int page, int pageCount) {
		String uToken = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			uToken = user.mToken;
		}
		String url = URLFactory.createPointMallUrl(uToken, page, pageCount);
		String strResult = HttpTool.getStringFromUrl(url);
		Logger.d("HttpTool", strResult);
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		// Created before parsing, so a JSON failure returns this object partly filled with an
		// unknown error set, while a non-success code returns null. Callers should check the
		// handler rather than only testing for null.
		PointsMallActivity.PointsMallHome items = new PointsMallActivity.PointsMallHome();
		try {
			JSONObject object = new JSONObject(strResult);
			updateErrorJson(error, object);
			if (!error.success()) {
				return null;
			}

			String data;
			JSONObject jObject = object.getJSONObject("data");
			items.mAdvertisePicture = jObject.getString("pix");
			JSONArray jArray = jObject.getJSONArray("voucherlist");
			// As in parseMyVouchersUrl, the count includes entries that later parse to null and
			// are not added.
			items.mVouchersCount = jArray.length();
			items.mVouchersList = new ArrayList<VouchersReceive>(
					items.mVouchersCount);

			for (int i = 0; i < items.mVouchersCount; i++) {
				data = jArray.getString(i);
				VouchersReceive info = VouchersReceive.fromGson(data);

				if (info != null) {
					items.mVouchersList.add(info);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			updateErrorUnknown(error);
		}

		return items;
	}

	/**
	 * Loads a page of gifts from "data"."pointslist". It returns null on a network failure, a
	 * non-success code or any parse error.
	 */
	public static PointsMallGiftFragment.PointsList parsePointsMallGifts(ErrorHandler error, int page, int count) {
		String uToken = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			uToken = user.mToken;
		}
		String url = URLFactory.createPointsMallGiftsUrl(uToken, page, count);
		String strResult = HttpTool.getStringFromUrl(url);
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		PointsMallGiftFragment.PointsList items = null;
		try {
			JSONObject object = new JSONObject(strResult);
			updateErrorJson(error, object);
			if (error.success()) {
				items = new PointsMallGiftFragment.PointsList();
				JSONObject jObject = object.getJSONObject("data");
				JSONArray array = jObject.getJSONArray("pointslist");
				items.mPointsCount = array.length();
				items.mCourseList = new ArrayList<CoursePoints>(
						items.mPointsCount);
				for (int i = 0; i < items.mPointsCount; i++) {
					jObject = array.getJSONObject(i);
					CoursePoints info = CoursePoints
							.fromJSON(jObject);
					if (info != null) {
						items.mCourseList.add(info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			items = null;
		}
		
		return items;
	}

	/**
	 * Loads the graded answers for one lesson. The server code is not checked: "data" is mapped
	 * with Gson whenever the body is JSON holding that field.
	 */
	public static CheckAnswerFragment.Result parseCheckAnswer(ErrorHandler error,
			String courseId, String lessonId) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		String url = URLFactory.createCheckAnswerUrl(token, courseId,
				lessonId);
		String result = HttpTool.getStringFromUrl(url);
		Logger.d("###", result);
		
		if (result == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		try {
			JSONObject object = new JSONObject(result);
			// The handler is touched only on a network failure. A JSON failure returns null with
			// the handler unchanged.
			String data = object.getString("data");
			Gson gson = new Gson();
			return gson.fromJson(data, CheckAnswerFragment.Result.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts pre_commit for a course and promotion, using the current user's token or "0". It
	 * returns a VouchersOrder even when the body cannot be mapped, and null only after a network
	 * failure.
	 */
	public static VouchersOrder parseVouchersOder(ErrorHandler error, String courseId,
			String promotionId) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "pre_commit");
		map.put("user", token);
		map.put("id", courseId);
		map.put("p_id", promotionId);
		String strResult = HttpTool.doHttpPost(URLFactory.createVouchersOrderUrl(),
				map);

		VouchersOrder items;
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		// Fallback values kept when "code" or "msg" cannot be read. A body that is not JSON
		// therefore leads to -1 and "error" in the fallback order.
		int code = -1;
		String msg = "error";
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			code = jsonObject.getInt("code");
			msg = jsonObject.getString("msg");

		} catch (JSONException e) {
			Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
					e.toString());
		}

		try {
			// The whole body is mapped by VouchersOrder.fromGson. If that throws, an empty order
			// carrying the code and msg read above is returned instead. The handler is not updated
			// in either case.
			items = VouchersOrder.fromGson(strResult);
		} catch (Exception e) {
			Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
					e.toString());
			items = new VouchersOrder();
			items.setReqCode(code);
			items.setReqMsg(msg);
		}

		return items;
	}
	

	/**
	 * Redeems a voucher with its id and code. The reply's code and msg are stored on the returned
	 * Result rather than in the handler, which is touched only on a network failure.
	 */
	public static PointsMallVouchersFragment.Result parseExchangeVouchers(
			ErrorHandler error, String orderId, String voucherPwd) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "vreceive");
		map.put("user", token);
		map.put("vid", orderId);
		map.put("vcode", voucherPwd);

		String strResult = HttpTool.doHttpPost(
				URLFactory.createExchangePointsMallUrl(), map);

		PointsMallVouchersFragment.Result items = new PointsMallVouchersFragment.Result();

		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		Logger.d("***", strResult);

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			int code = jsonObject.getInt("code");
			String msg = jsonObject.getString("msg");
			// "data" is read before the switch. A reply without it therefore returns null even for
			// codes that would not use it.
			String data = jsonObject.getString("data");
			Gson gson = new Gson();

			// only these codes carry goods info in "data"
			switch (code) {
			// Codes 0 and 502 both carry goods info, which is mapped with Gson the same way in
			// both cases.
			case 0:
				PointsMallVouchersFragment.GoodsInfo info = gson.fromJson(data,
						PointsMallVouchersFragment.GoodsInfo.class);
				items.setGoodsInfo(info);
				break;

			case 502:
				info = gson.fromJson(data,
						PointsMallVouchersFragment.GoodsInfo.class);
				items.setGoodsInfo(info);
				break;

			default:
				break;
			}
			// Message and code are stored for every code, including those that leave the goods
			// info unset.
			items.setMessage(msg);
			items.setCode(code);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return items;
	}

	/**
	 * Exchanges points for a gift. The parsing matches parseExchangeVouchers, but the token comes
	 * straight from Global.getToken with no "0" fallback.
	 */
	public static PointsMallGiftFragment.Result parseExchangeGifts(ErrorHandler error,
			String orderId) {
		String token = Global.getInstance().getToken();
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "pexchange");
		map.put("user", token);
		map.put("pid", orderId);
		String strResult = HttpTool.doHttpPost(
				URLFactory.createExchangePointsMallUrl(), map);

		PointsMallGiftFragment.Result items = new PointsMallGiftFragment.Result();

		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		Logger.d("***", strResult);

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			int code = jsonObject.getInt("code");
			String msg = jsonObject.getString("msg");
			// As above, a missing "data" field returns null before the code is examined.
			String data = jsonObject.getString("data");
			Gson gson = new Gson();

			// only these codes carry goods info in "data"
			switch (code) {
			case 0:
				PointsMallGiftFragment.GoodsInfo info = gson.fromJson(data,
						PointsMallGiftFragment.GoodsInfo.class);
				items.setGoodsInfo(info);
				break;

			case 502:
				info = gson.fromJson(data,
						PointsMallGiftFragment.GoodsInfo.class);
				items.setGoodsInfo(info);
				break;

			default:
				break;
			}
			items.setMessage(msg);
			items.setCode(code);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return items;
	}

	/**
	 * Returns the hot search words from the "hit_word" field of each entry in "hits", in server
	 * order.
	 */
	public static List<String> parseHotSearch(ErrorHandler error) {
		String url = URLFactory.createHotSearchUrl();
		String strResult = HttpTool.getStringFromUrl(url);
		List<String> list = null;

		if (strResult == null) {
			updateErrorNetwork(error);
			return list;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			updateErrorJson(error, jsonObject);

			if (error.success()) {
				JSONArray array = jsonObject.getJSONArray("hits");
				int count = array.length();
				list = new ArrayList<String>(count);
				for (int i = 0; i < count; i++) {
					jsonObject = array.getJSONObject(i);
					list.add(jsonObject.getString("hit_word"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			list = null;
		}
		return list;
	}

	/**
	 * The caller builds the full URL. Orders come from "order_list", and null results from
	 * OrderInfo.fromJSON are skipped.
	 */
	public static List<OrderInfo> parseOrderList(String url, ErrorHandler error) {
		String strResult = HttpTool.getStringFromUrl(url);
		List<OrderInfo> list = null;
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return list;
		}

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			updateErrorJson(error, jsonObject);

			if (error.success()) {
				JSONArray array = jsonObject.getJSONArray("order_list");
				int count = array.length();
				list = new ArrayList<OrderInfo>(count);
				for (int i = 0; i < count; i++) {
					jsonObject = array.getJSONObject(i);
					OrderInfo info = OrderInfo.fromJSON(jsonObject);
					if (info != null) {
						list.add(info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			list = null;
		}

		return list;
	}

	/**
	 * Each entry groups several orders under one payment number, with the total fee and a validity
	 * flag.
	 */
	public static List<OrderFragment.PaymentOrder> parsePaymentOrderList(String url,
			ErrorHandler error) {
		String strResult = HttpTool.getStringFromUrl(url);
		List<OrderFragment.PaymentOrder> list = null;

		if (strResult == null) {
			updateErrorNetwork(error);
			return list;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			updateErrorJson(error, jsonObject);

			if (error.success()) {
				JSONArray paymentArray = jsonObject
						.getJSONArray("order_list");
				int paymentCount = paymentArray.length();
				list = new ArrayList<OrderFragment.PaymentOrder>(paymentCount);
				for (int k = 0; k < paymentCount; k++) {
					JSONObject paymentItem = paymentArray.getJSONObject(k);
					OrderFragment.PaymentOrder po = new OrderFragment.PaymentOrder();
					po.mPaymentNumber = paymentItem.getString("pay_sn");
					// The fee is read as a double and narrowed to float, so it may lose precision
					// beyond float range.
					po.mTotalPrice = (float) paymentItem.getDouble("total_fee");

					JSONArray array = paymentItem.getJSONArray("orderlist");
					int count = array.length();
					po.mOrderList = new ArrayList<OrderInfo>(count);
					for (int i = 0; i < count; i++) {
						JSONObject orderItem = array.getJSONObject(i);

						// The course status loop below runs even when this returns null, so an
						// order that is not added still affects the payment's validity.
						OrderInfo info = OrderInfo.fromJSON(orderItem);
						
						//是否全部课程都是该支付状态
						JSONArray cArray = orderItem.getJSONArray("cour_list");
						for (int s = 0; s < cArray.length(); s++) {
							JSONObject obj = cArray.getJSONObject(s);
							// The flag is only ever cleared here, never set to true. For example,
							// statuses 1, 1, 2 across a payment's courses clear it on the third
							// course.
							if(obj.getInt("status") != 1){
								po.mIsValid = false;
							}
						}
						
						if (info != null) {
							po.mOrderList.add(info);
						}
					}
					list.add(po);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			list = null;
		}

		return list;
	}

	/**
	 * lesson must be non-null, because its course and lesson ids go into the URL. showWrongOnly is
	 * passed through to select the wrong answers only.
	 */
	public static List<Question> parseQuestionList(String token,
			LessonInfo lesson, ErrorHandler error, boolean showWrongOnly) {
		String url = URLFactory.createQuestionListUrl(token,
				lesson.courseId, lesson.lessonId, showWrongOnly);
		String strResult = HttpTool.getStringFromUrl(url);
		List<Question> list = null;
		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			Logger.d("question", strResult);
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);

				if (error.success()) {
					JSONArray array = jsonObject.getJSONArray("ques_list");
					int count = array.length();
					list = new ArrayList<Question>(count);
					for (int i = 0; i < count; i++) {
						jsonObject = array.getJSONObject(i);
						Question question = Question.fromJSON(jsonObject);
						if (question != null) {
							// Numbering uses the array index, not the kept count. For example, if
							// index 1 parses to null, the kept questions are numbered 1 and 3.
							question.mNumbering = i + 1;
							list.add(question);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				list = null;
			}
		}

		return list;
	}

	/**
	 * Posts the answers for one lesson, with the time as "duration" and the caller's pre-encoded
	 * answer list unchanged in "question_list".
	 */
	public static void submitQuestion(String courseId, String lessonId,
			String token, int time, String answerArray, ErrorHandler error) {
		Logger.d("###", courseId + " / " + lessonId + " / "
				+ time + " / " + answerArray);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add_answer");
		params.put("cour_id", courseId);
		params.put("less_id", lessonId);
		params.put("user", token);
		params.put("duration", String.valueOf(time));
		params.put("question_list", answerArray);
		String result = HttpTool.doHttpPost(URLFactory.createQuestionSubmitUrl(),
				params);
		Logger.d("###", result);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

	}

	/**
	 * Uploads a file to the same URL that submitQuestion posts to; the reply is read the same way.
	 */
	public static void submitAnswer(File file, ErrorHandler error) {
		String result = HttpTool.uploadFile(URLFactory.createQuestionSubmitUrl(),
				file);
		Logger.d("###", result);

		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Posts all profile fields at once with modify_all. The gender is sent as its number, and the
	 * address is always sent empty.
	 */
	public static void updateUserInfo(WkUser user, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "modify_all");
		map.put("user", user.mToken);
		map.put("mobile", user.mMobile);
		map.put("sex", String.valueOf(user.mGender));
		map.put("birthday", user.mBirthday);
		map.put("address", "");
		map.put("qq", user.mQQ);
		map.put("weixin", user.mWechat);

		String result = HttpTool.doHttpPost(URLFactory.createUserUpdateUrl(), map);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * The new address is taken from user.mEmail, with the password sent alongside it.
	 */
	public static void updateEmailInfo(WkUser user, String pwd,
			ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "modify_email");
		map.put("user", user.mToken);
		map.put("pwd", pwd);
		map.put("email", user.mEmail);

		String result = HttpTool.doHttpPost(URLFactory.createUserUpdateUrl(), map);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * updateUserInfo, updateEmailInfo and this method share the user-update URL; only the action
	 * value selects the change.
	 */
	public static void updatePassword(String token, String oldPass,
			String newPass, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "modify_pwd");
		map.put("user", token);
		map.put("oldpwd", oldPass);
		map.put("newpwd", newPass);

		String result = HttpTool.doHttpPost(URLFactory.createUserUpdateUrl(), map);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Creates an order for the given course ids with optional vouchers and points-mall id. On
	 * success it returns PaymentInfo built from the whole reply; otherwise it returns null.
	 */
	public static PaymentInfo submitOrder(ErrorHandler error,
			String courseIdArray, String message, int voucherStatus,
			String vouhcerIdArray, String pointMallId) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "add_order");
		map.put("user", token);
		map.put("cour_id", courseIdArray);
		map.put("pay_message", message);
		// 2: android client, 3: ios client
		map.put("order_from", String.valueOf(sIsAndroid ? 2 : 3));
		// voucherStatus is sent as its number; the voucher ids and p_id are sent as the caller
		// passed them.
		map.put("if_voucher", String.valueOf(voucherStatus));
		map.put("voucher", vouhcerIdArray);
		map.put("p_id", pointMallId);
		String result = HttpTool.doHttpPost(URLFactory.createPostOrderUrl(), map);
		Logger.d("###", result);
		
		if (result == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			updateErrorJson(error, jsonObject);
			// PaymentInfo.fromJSON receives the whole reply object, not a nested field.
			return error.success() ? PaymentInfo.fromJSON(jsonObject) : null;
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
		}

		return null;
	}

	/**
	 * Shares the order URL with submitOrder; the cancel_order action and extend_message field
	 * distinguish it.
	 */
	public static void cancelOrder(String token, String orderId,
			String message, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "cancel_order");
		map.put("user", token);
		map.put("order_id", orderId);
		map.put("extend_message", message);
		String result = HttpTool.doHttpPost(URLFactory.createPostOrderUrl(), map);
		// Appending an empty string lets the log show "null" when the post failed.
		Logger.d("###", result + "");
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Never returns null. Any failure yields a Balance with 0 points and a balance of -1.0, which
	 * callers can treat as unknown.
	 */
	public static Balance parseBalance(String token, ErrorHandler error) {

		String strResult = HttpTool.getStringFromUrl(URLFactory.createBalanceUrl(token));
		Balance items = new Balance();
		
		if (strResult == null) {
			updateErrorNetwork(error);
			items.setPoints(0);
			items.setBalance(-1.0F);
			return items;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			updateErrorJson(error, jsonObject);

			if (error.success()) {
				Gson gson = new Gson();
				// On success Gson maps the whole reply body into a new Balance, which replaces the
				// default object.
				items = gson.fromJson(strResult, Balance.class);
			} else {
				items.setPoints(0);
				items.setBalance(-1.0F);
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			items.setPoints(0);
			items.setBalance(-1.0F);
		}

		return items;
	}

	/**
	 * Pays the payment number from the stored balance with the user's password; the result is
	 * reported only through the handler.
	 */
	public static void predepositPay(String token, String paymentNumber,
			String pwd, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "add_predeposit");
		map.put("user", token);
		map.put("pay_sn", paymentNumber);
		map.put("password", pwd);

		String result = HttpTool.doHttpPost(URLFactory.createPaymentUrl(), map);

		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Reports a payment's result for the given order number and payment type. It returns the
	 * reply's "data" string, or the text "false" when the request fails or the field is absent.
	 */
	public static String notifyVipPaymentServer(ErrorHandler error,
			String orderNumber, String payType) {
		Logger.d("VIP_SUBMIT", "submit + "+payType);
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "returnPay");
		map.put("user", token);
		map.put("pay_type", payType);
		map.put("sn", orderNumber);

		String result = HttpTool.doHttpPost(URLFactory.createVipOrder(), map);
		Logger.d("###", result);

		if (result == null) {
			updateErrorNetwork(error);
			return "false";
		}
		
		String satusString = "false";
		try {
			JSONObject jsonObject = new JSONObject(result);
			updateErrorJson(error, jsonObject);

			// "data" is read even when the server code is not success, so the returned text does
			// not depend on the handler's state.
			if (jsonObject.has("data"))
				satusString = jsonObject.getString("data");

			return satusString;

		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
		}
		
		return satusString;
	}
	
	/**
	 * Asks the server for a payment's status using the current user's token or "0". It returns
	 * "checkstatus", or -1 when the request fails or the field is absent.
	 */
	public static int notifyWechatPaymentServer(ErrorHandler error,
			String tradeNum, int noType) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		int satusNum = -1;
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "wxpay_result");
		map.put("user", token);
		map.put("trade_no", tradeNum);
		// noType selects how tradeNum is labelled: 2 sends "transaction_id", and any other value,
		// for example 1, sends "out_trade".
		map.put("no_type", noType == 2 ? "transaction_id" : "out_trade");

		String result = HttpTool.doHttpPost(URLFactory.createPaymentUrl(), map);
		Logger.d("###", result);

		if (result == null) {
			updateErrorNetwork(error);
			return satusNum;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			updateErrorJson(error, jsonObject);

			// Read regardless of the server code, just as in notifyVipPaymentServer.
			if (jsonObject.has("checkstatus"))
				satusNum = jsonObject.getInt("checkstatus");

			return satusNum;

		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
		}
		
		return satusNum;
	}
	
	/**
	 * Reports a payment's result code and returns the server's "checkstatus". The value 2 is
	 * returned whenever the status cannot be obtained.
	 */
	public static int notifyPaymentServer(String token, String paymentNumber,
			String traceNum, int result, ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "pay_result");
		map.put("user", token);
		map.put("pay_sn", paymentNumber);
		map.put("trade_no", traceNum);
		map.put("result", String.valueOf(result));

		String resultString = HttpTool.doHttpPost(URLFactory.createPaymentUrl(), map);

		int satusNum = 2;
		if (resultString == null) {
			updateErrorNetwork(error);
			return satusNum;
		}

		try {
			JSONObject jsonObject = new JSONObject(resultString);
			updateErrorJson(error, jsonObject);

			// A missing "checkstatus" throws, so the method returns 2 with an unknown error, even
			// when the server code was success.
			satusNum = jsonObject.getInt("checkstatus");

			return satusNum;

		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
		}

		return satusNum;
	}

	/**
	 * The return value is always null; callers learn the outcome only from the handler.
	 */
	public static PaymentInfo submitFeedback(String user, String content,
			ErrorHandler error) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "feedback");
		map.put("user_id", user);
		map.put("content", content);
		// The device type code comes from Utils.getDeviceType called with null.
		map.put("type_code", String.valueOf(Utils.getDeviceType(null)));
		String result = HttpTool.doHttpPost(URLFactory.createFeedbackUrl(), map);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
		return null;
	}

	/**
	 * Uses the same pay_result action as notifyPaymentServer but sends no result field. It returns
	 * "checkstatus" only on success and -1 otherwise.
	 */
	public static int paymentConfirm(String token, String paymentNumber,
			String tradeNum, ErrorHandler error) {
		int status = -1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "pay_result");
		params.put("user", token);
		params.put("pay_sn", paymentNumber);
		params.put("trade_no", tradeNum);

		String result = HttpTool.doHttpPost(URLFactory.createPaymentUrl(), params);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
				
				if (error.success()) {
					status = jsonObject.getInt("checkstatus");
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
		
		return status;
	}

	/**
	 * Records that a lesson was watched. It returns true only when the reply parsed and the
	 * handler reports success.
	 */
	public static boolean addWatch(String token, String courseId,
			String lessonId, String watchState, int isRepeatWatch, ErrorHandler error) {
		boolean success = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add_watch");
		params.put("cour_id", courseId);
		params.put("less_id", lessonId);
		params.put("user", token);
		params.put("watch_state", watchState);
		// isRepeatWatch is sent as its decimal text; watchState is sent unchanged.
		params.put("is_repeat_watch", String.valueOf(isRepeatWatch));
		Logger.i("zxxtag", "addWatchRecord values: cour_id=" + courseId
				+ " less_id=" + lessonId + " watch_state=" + watchState
				+ " is_repeat_watch=" + isRepeatWatch);
		String result = HttpTool.doHttpPost(URLFactory.createAddWatchUrl(), params);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
				success = error.success();
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}

		return success;
	}

	/**
	 * Records learning progress by lesson number through the same URL as addWatch, selected by the
	 * recordLearnTime action.
	 */
	public static void addLearn(String token, String courseId,
			String lessonNum, ErrorHandler error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "recordLearnTime");
		params.put("cour_id", courseId);
		params.put("c_num", lessonNum);
		params.put("user", token);
		String result = HttpTool.doHttpPost(URLFactory.createAddWatchUrl(), params);
		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
			}
		}
	}

	/**
	 * Sends a JSON-encoded watch behaviour record. Like addWatch, it returns true only for a
	 * parsed reply with a success code.
	 */
	public static boolean addWatchRecord(String token, String lessonId,
			String courseId, String json, ErrorHandler error) {
		boolean success = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "addCourseWatchRecord");
		params.put("less_id", lessonId);
		params.put("user", token);
		params.put("cour_id", courseId);
		params.put("w_behavior", json);
		// Mirrors the order_from mapping in submitOrder, sent here as text.
		params.put("type", sIsAndroid ? "2" : "3");
		Logger.i("zxxtag", "addWatchRecord value: less_id=" + lessonId
				+ " cour_id=" + courseId + " w_behavior=" + json);
		String result = HttpTool.doHttpPost(URLFactory.createAddWatchUrl(), params);
		if (result == null) {
			success = false;
			updateErrorNetwork(error);
			return success;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			updateErrorJson(error, jsonObject);
			success = error.success();
		} catch (Exception e) {
			e.printStackTrace();
			updateErrorUnknown(error);
			success = false;
		}

		return success;
	}

	/**
	 * Lists the available app builds from "software_list". A missing field in any entry aborts the
	 * whole list with an unknown error.
	 */
	public static List<MoreFragment.UpdateInfo> parseAppUpdate(ErrorHandler error) {
		List<MoreFragment.UpdateInfo> updateInfoList = null;
		String url = URLFactory.createAppUpdateUrl();
		String strResult = HttpTool.getStringFromUrl(url);

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					JSONArray jsonArray = jsonObject.getJSONArray("software_list");
					updateInfoList = new ArrayList<MoreFragment.UpdateInfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						MoreFragment.UpdateInfo info = new MoreFragment.UpdateInfo();
						info.mDescription = json.getString("description");
						info.mUrl = json.getString("url");
						info.mVersionName = json.getString("version");
						// type is read as an integer, while the version strings are kept as text
						// for the caller to compare.
						info.mType = json.getInt("type");
						info.mMinVersion = json.getString("minversion");
						updateInfoList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				updateInfoList = null;
			}
		}

		return updateInfoList;
	}

	/**
	 * Lists the subjects a school offers, as id and name pairs from "subject_list".
	 */
	public static List<SchoolFragment.SchoolSubject> parseSchoolSubject(String producer,
			ErrorHandler error) {
		List<SchoolFragment.SchoolSubject> subjectList = null;
		String url = URLFactory.createSchoolSubjectListUrl(producer);
		String strResult = HttpTool.getStringFromUrl(url);

		if (strResult == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					JSONArray jsonArray = jsonObject.getJSONArray("subject_list");
					subjectList = new ArrayList<SchoolFragment.SchoolSubject>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						SchoolFragment.SchoolSubject info = new SchoolFragment.SchoolSubject();
						info.mId = json.getString("id");
						info.mSubject = json.getString("subject");
						subjectList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				subjectList = null;
			}
		}

		return subjectList;
	}

	/**
	 * Builds the order detail view model from the nested "order_details" object: the order, its
	 * school and the list of operations performed on it.
	 */
	public static OrderDetailFragment.OrderDetail parseOrderOrderDetail(String orderToken,
			String orderNumber, ErrorHandler error) {
		OrderDetailFragment.OrderDetail detail = null;
		String url = URLFactory.createOrderDetailUrl(orderToken, orderNumber);
		String result = HttpTool.getStringFromUrl(url);

		if (result == null) {
			updateErrorNetwork(error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				updateErrorJson(error, jsonObject);
				if (error.success()) {
					// The three parts must all be present; a missing "order", "producer" or
					// "operations" aborts the whole detail.
					jsonObject = jsonObject.getJSONObject("order_details");
					detail = new OrderDetailFragment.OrderDetail();
					detail.mOrderInfo = OrderInfo
							.fromJSON(jsonObject.getJSONObject("order"));
					detail.mProducer = Producer
							.fromJSON(jsonObject.getJSONObject("producer"));

					JSONArray jsonArray = jsonObject
							.getJSONArray("operations");
					detail.mOperationList = new ArrayList<OrderDetailFragment.OrderOperation>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						OrderDetailFragment.OrderOperation oo = new OrderDetailFragment.OrderOperation();
						oo.mName = json.getString("name");
						oo.mTime = json.getString("time");
						oo.mOperation = json.getString("operation");
						detail.mOperationList.add(oo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateErrorUnknown(error);
				detail = null;
			}
		}

		return detail;
	}

	/**
	 * Reads a bundled asset as text. If reading fails, it falls back to the asset
	 * "dummy_api/default.json", so its result is non-null whenever that asset can be read.
	 */
	private static String getAssetString(String fileName) {
		String content = null;
		try {
			AssetManager manager = CourseApplication.sAppInstance.getAssets();
			InputStream inStream = manager.open(fileName); 
			// The buffer is sized by available() and filled by a single read; the bytes are
			// decoded with the platform default charset.
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			try {
				inStream.close();
			} finally {
				// Set in finally so a failing close still keeps the bytes read; the close
				// exception then reaches the outer catch.
				content = new String(buffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		if (content == null) {
			// Recursion ends as soon as the default asset loads; reading it needs the same asset
			// access as the first attempt.
			content = getAssetString("dummy_api/default.json");
		}

		return content;
	}

	/**
	 * apiName is a format pattern with two integer slots. For example, "api_%d_%d.json" with page
	 * 2 and pageCount 10 opens "api_2_10.json".
	 */
	public static String getAssetString(String apiName, int page,
			int pageCount) {
		return getAssetString(String.format(apiName, page, pageCount));
	}

	/**
	 * Fetches one duration record per date with a separate request for each day. No ErrorHandler
	 * is used; failed days are simply left out.
	 */
	public static ArrayList<DurationInfo> getAchievementDuarion(String token,
			String[] nearDate) {
		ArrayList<DurationInfo> listDuration = new ArrayList<DurationInfo>();
		// Always reads exactly seven dates, so nearDate must hold at least seven entries.
		for (int i = 0; i < 7; i++) {
			String date = nearDate[i];
			String strDuration = HttpTool
					.getStringFromUrl(URLFactory.createAchiementDurationUrl(token,
							date));
			if (strDuration == null) {
				continue;
			}
			try {
				JSONObject durJson = new JSONObject(strDuration);
				// Only days with code 0 are added, so a failed day shortens the list and positions
				// stop matching dates. For example, if day three fails, the list holds six
				// records.
				if (durJson.getInt("code") == 0) {
					JSONObject dataJson = durJson.getJSONObject("data");
					DurationInfo durInfo = new DurationInfo();
					durInfo.setDurations(dataJson);
					listDuration.add(durInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listDuration;
	}

	/**
	 * Returns the report's "data" object, or null when the request fails, the code is not 0 or the
	 * body is not valid JSON.
	 */
	public static JSONObject getStudyReport(String token) {
		String strReport = HttpTool
				.getStringFromUrl(URLFactory.createAchiementStudyReportUrl(token));
		if (strReport != null) {
			try {
				JSONObject jsonReport = new JSONObject(strReport);
				if (jsonReport.getInt("code") == 0) {
					return jsonReport.getJSONObject("data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Loads one page of comments, chosen by index, for a course. It returns the parsed "data", or
	 * null on any failure.
	 */
	public static CourseComment getCourseComment(String token, String courId,
			int index) {
		String strComment = HttpTool
				.getStringFromUrl(URLFactory.createCourseCommentUrl(token, courId,
						index));
		if (strComment != null) {
			try {
				JSONObject jsonComment = new JSONObject(strComment);
				if (jsonComment.getInt("code") == 0) {
					JSONObject data = jsonComment.getJSONObject("data");
					return CourseComment.fromJson(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns all labels as id and name pairs, or null on failure. The keys "lables_id" and
	 * "lables_name" are read exactly as the server spells them.
	 */
	public static List<LabelInfo> getLabels() {
		String strLabels = HttpTool
				.getStringFromUrl(URLFactory.createGetLabelsUrl());
		if (strLabels != null) {
			try {
				JSONObject jsonLabels = new JSONObject(strLabels);
				if (jsonLabels.getInt("code") == 0) {
					JSONArray arrayLabels = jsonLabels.getJSONArray("data");
					List<LabelInfo> list = new ArrayList<LabelInfo>();
					for (int i = 0; i < arrayLabels.length(); i++) {
						JSONObject jsonLabel = arrayLabels.getJSONObject(i);
						LabelInfo labelInfo = new LabelInfo();
						labelInfo.setId(jsonLabel.getString("lables_id"));
						labelInfo.setName(jsonLabel.getString("lables_name"));
						list.add(labelInfo);
					}
					return list;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Posts a course rating and comment, and returns true only when the reply's code is 0.
	 */
	public static boolean addCourseComment(String token, String courseId,
			float rate, String content, int isAnnoy, String labelIds) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add_evaluateGoods");
		params.put("user", token);
		params.put("cour_id", courseId);
		// Float.toString formats the star rating; for example 4.5f is sent as "4.5" and 4f as
		// "4.0".
		params.put("star", Float.toString(rate));
		params.put("content", content);
		params.put("anony", Integer.toString(isAnnoy));
		params.put("lables_ids", labelIds);
		String result = HttpTool.doHttpPost(URLFactory.createAddCommentUrl(), params);
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("code") == 0) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Posts the access token and openid as a UTF-8 form to the configured user-info endpoint. It
	 * returns the raw body on HTTP 200, and an empty string for any other status or error.
	 */
	public static String getWeixinUserinfo(String accessToken, String openid) {
		String urls = URLFactory.sApiGetWeiXinInfo;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		NameValuePair accessTokenPair = new BasicNameValuePair("access_token",
				accessToken);
		NameValuePair openIdPair = new BasicNameValuePair("openid", openid);
		list.add(accessTokenPair);
		list.add(openIdPair);
		String result = "";
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(list,
					"UTF-8");
			URL url = new URL(urls);
			// The five-argument URI constructor quotes illegal characters in the path and query.
			// It takes no port, so any port in the configured URL is not carried over.
			URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(),
					url.getQuery(), null);
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(requestHttpEntity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			// A fresh DefaultHttpClient is created for each call; bodies with non-200 statuses are
			// not read.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes a course from the user's list with del_cour on the add-course URL. It returns true
	 * only for code 0.
	 */
	public static boolean deleteMyCourse(String token, String courseId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "del_cour");
		params.put("user", token);
		params.put("id", courseId);
		String result = HttpTool.doHttpPost(URLFactory.createAddCourseUrl(), params);
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("code") == 0) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Returns a list even on failure, empty or partly filled. The reply's code is not checked;
	 * schools are read from "data".
	 */
	public static List<Producer> parseGetGoodSchool(int page, int pageCount,
			String token) {
		List<Producer> list = new ArrayList<Producer>();
		String strResult = HttpTool
				.getStringFromUrl(URLFactory.createGetGoodSchool(page,
						pageCount, token));
		if (strResult == null) {
			return list;
		}
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray array = jsonObject.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				// Unlike parseSchoolList, results are added without a null check, so the list
				// holds whatever Producer.fromJSON returns.
				list.add(Producer.fromJSON(array
						.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String parseTeacher(String token, String id, int type,
			int page, int pageCount) {
		// The template is filled in the order token, id, type, page, pageCount. The raw body, or
		// null, is returned for the caller to parse.
		String url = String.format(URLFactory.sApiTeacher, token, id, type,
				page, pageCount);
		return HttpTool.getStringFromUrl(url);
	}

	public static String parseGetMyMessage(String token, int page, int pageCount) {
		// Same raw-body approach as parseTeacher, with the token and paging in the template.
		String url = String.format(URLFactory.sApiMyMessage, token, page,
				pageCount);
		return HttpTool.getStringFromUrl(url);
	}

	public static String parseCheckVideoUpdate(String startName,
			String endName) {
		// Same raw-body approach, with the two names filling the template in order.
		String url = String.format(URLFactory.sApiVideoStartAndEnd, startName,
				endName);
		return HttpTool.getStringFromUrl(url);
	}

	/**
	 * The whole body is passed to VipPriceInfo.fromGson without reading the server code. The
	 * handler is touched only on a network failure.
	 */
	public static VipPriceInfo parseVipPriceInfo(ErrorHandler error) {
		VipPriceInfo vipInfo = null;
		String url = URLFactory.createGetVipPriceInfo();
		String strResult = HttpTool.getStringFromUrl(url);
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return vipInfo;
		}
			
		vipInfo = VipPriceInfo.fromGson(strResult);
		return vipInfo;
	}

	/**
	 * Same as parseVipPriceInfo, but the URL carries the current user's token or "0".
	 */
	public static VipMyInfo parseVipMyInfo(ErrorHandler error) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		VipMyInfo vipInfo = null;
		String url = URLFactory.createGetVipMyInfo(token);
		String strResult = HttpTool.getStringFromUrl(url);
		
		if (strResult == null) {
			updateErrorNetwork(error);
			return vipInfo;
		}
			
		vipInfo = VipMyInfo.fromGson(strResult);
		return vipInfo;
	}

	/**
	 * Posts createSN with the VIP id and returns whatever VipOrderInfo.fromGson makes of the whole
	 * body. The handler is touched only on a network failure.
	 */
	public static VipOrderInfo parseVipOrderInfo(ErrorHandler error, String vipId) {
		String token = "0";
		WkUser user = Global.getInstance().getUser();
		if (user != null) {
			token = user.mToken;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "createSN");
		map.put("user", token);
		map.put("id", vipId);
		String strResult = HttpTool.doHttpPost(URLFactory.createVipOrder(), map);

		if (strResult == null) {
			updateErrorNetwork(error);
			return null;
		}
		
		return VipOrderInfo.fromGson(strResult);
	}

}
