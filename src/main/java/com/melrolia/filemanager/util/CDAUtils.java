/*
 * Collects CDA settings and device facts and turns them into yes/no answers for the rest of the
 * app. initCDAOneImageChinaMode reads a one-image flag and, when it is set, a profile XML from
 * resources, parses it with a pull parser and stores brand, locale and carrier in static fields.
 * The carrier, locale, network and manufacturer checks read those fields, so they see null or
 * false until it has run. System properties are read by reflection, the subscriber ID and locale
 * drive the China checks, which may cache "CHINA" into the same locale field, and StatFs gives
 * storage sizes.
 */
package com.melrolia.filemanager.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerListItem;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * get & check CDA relative data (e.g. Company name verification, Carrier check)
 */
public class CDAUtils {
    private static final String TAG = "CDAUtils";

    /**
     * Set only by initCDAOneImageChinaMode; while it is false, isNeedCheckNetwork also consults
     * the model-number test.
     */
    private static boolean mIsOneImage = false;
    /**
     * These three fields hold the parsed profile carrier, locale and brand and are null until a
     * profile is parsed. mLocalName is also written with "CHINA" by the China locale checks and
     * reset to null when the one-image flag resource is missing.
     */
    private static String mCarrierName = null;
    private static String mLocalName = null;
    private static String mBrand = null;
    /**
     * Settings.System key read by ignoreInSetUpWizard; only the stored value 1 gives true, and an
     * absent setting reads as 0.
     */
    private static String SETUPWIZARD_NETWORK_KEY = "setupwizrd_use_network";
    /**
     * These lists are searched with List.contains, so matching is exact and case-sensitive, unlike
     * the isCarrier checks below, which ignore case.
     */
    private static List<String> carrierList = new ArrayList<String>(Arrays.asList("CMCC", "China Telecom", "China Unicom"));
    private static List<String> localeList = new ArrayList<String>(Arrays.asList("CTA", "Certification with root", "Operation Test", "0T", "CHINA"));
    /**
     * Two-character codes compared in checkCDAModel with the first two characters (customerList)
     * and last two characters (countryList) of the model number.
     */
    private static List<String> customerList = new ArrayList<String>(Arrays.asList("0S", "10", "1B", "12", "13"));
    private static List<String> countryList = new ArrayList<String>(Arrays.asList("0A", "0C", "0T","CN"));

    /**
     * check if the remote CDA network is need to be checked
     * @return true if need to be checked;false not
     */
    public static boolean isNeedCheckNetwork() {
        // Any one of three tests is enough: profile carrier in carrierList, profile locale in
        // localeList, or, outside one-image mode, a model-number match. Before
        // initCDAOneImageChinaMode has run, the first two are false and the result rests on
        // checkCDAModel alone.
        return (!TextUtils.isEmpty(mCarrierName) && carrierList.contains(mCarrierName))
                || (!TextUtils.isEmpty(mLocalName) && localeList.contains(mLocalName))
                || (mIsOneImage == false && checkCDAModel());
    }

    /**
     * get relative carrier information
     * @param xmlstr profile xml
     * @return Carrierinfo data structure, null on parse error
     */
    private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr) {
        // Holds only the most recent TEXT event. It is cleared at each start tag, so an empty
        // element yields an empty string.
        String xmlText = "";
        // A null input skips parsing and returns this object with all three fields still null; any
        // exception during parsing returns null instead.
        CdaProfileInfo profileInfo = new CdaProfileInfo();

        if (xmlstr != null && "" != xmlstr) {
            LogTool.i(TAG, "parserCDAProfileInfoWithPullParser() Begin xmlstr = " + xmlstr);
            try {
                XmlPullParserFactory pullParserFactory = null;
                XmlPullParser xmlPullParser = null;
                int eventType = 0;

                pullParserFactory = XmlPullParserFactory.newInstance();
                // With namespace awareness getName returns the local name, so a prefixed element
                // still matches Brand, Carrier or Locale.
                pullParserFactory.setNamespaceAware(true);
                xmlPullParser = pullParserFactory.newPullParser();
                xmlPullParser.setInput(new StringReader(xmlstr));

                eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        LogTool.i(TAG, "Start tag " + xmlPullParser.getName());
                        xmlText = "";
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String xmlTag = xmlPullParser.getName();
                        LogTool.i(TAG, "End tag " + xmlPullParser.getName());
                        // Tag names match ignoring case, and the stored value is the last text
                        // seen since the most recent start tag: for <Carrier>X</Carrier>
                        // strCarrier becomes "X". A repeated element overwrites the earlier value,
                        // and other tags are ignored.
                        if (xmlTag.compareToIgnoreCase("Brand") == 0){
                            LogTool.i(TAG, "set vale = " + xmlText);
                            profileInfo.strBrand = xmlText;
                        }else if(xmlTag.compareToIgnoreCase("Carrier") == 0){
                            LogTool.i(TAG, "set vale = " + xmlText);
                            profileInfo.strCarrier = xmlText;
                        }else if(xmlTag.compareToIgnoreCase("Locale") == 0){
                            LogTool.i(TAG, "set vale = " + xmlText);
                            profileInfo.strLocale = xmlText;
                        }

                    } else if (eventType == XmlPullParser.TEXT) {
                        LogTool.i(TAG, "Text " + xmlPullParser.getText());
                        xmlText = xmlPullParser.getText();
                    }
                    eventType = xmlPullParser.next();
                }
            }catch (XmlPullParserException eParse) {
                LogTool.i(TAG, "parser exception:", eParse);
                return null;
            } catch (IOException eIO) {
                LogTool.i(TAG, "parser exception:", eIO);
                return null;
            }catch (Exception e) {
                LogTool.i(TAG, "parser exception:", e);
                return null;
            }
        }
        LogTool.i(TAG, "strBrand = " + profileInfo.strBrand + " strCarrier = " + profileInfo.strCarrier + " strLocale = " + profileInfo.strLocale);
        LogTool.i(TAG, "parserCDAProfileInfoWithPullParser() End");
        return profileInfo;
    }

    /**
     * check if the model number's customer code (first two chars) or country code (last two chars) is in the CDA lists
     * @return whether the model number matches one of the lists
     */
    private static boolean checkCDAModel() {
        boolean exception = false;
        // Example: model number "0SXYCN" gives customer code "0S", found in customerList, so true;
        // "ABCDCN" matches through its country code "CN". With exactly two characters both codes
        // are the same pair, and a null, empty or one-character number gives false.
        String modelNum = getModelNum();
        if (!TextUtils.isEmpty(modelNum) && modelNum.length() >= 2) {
            String customerCode = modelNum.substring(0, 2);
            String countryCode = modelNum.substring(modelNum.length() -2, modelNum.length());

            if (customerList.contains(customerCode) || countryList.contains(countryCode)) {
            	exception = true;
            }
        }

        return exception;

    }

    /**
     * get CDA modelnum from config
     * @return modelnum(maybe empty or null)
     */
    public static String getModelNum() {
        String modelNum = "";

        // SystemProperties is a hidden platform class, so it is reached by reflection; passing the
        // class as receiver works because invoke ignores the receiver for static methods. Any
        // reflection failure is printed and the initial empty string is returned.
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            modelNum = (String) method.invoke(SystemPropertiesClass, "ro.product.model.num");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return modelNum;
    }

    /**
     * get String System Property
     * @param key get key
     * @return property value, empty if it cannot be read
     */
    public static String getSystemProperties(final String key) {
        String value = "";

        // Same reflective lookup as getModelNum but for any key; a failure leaves the empty
        // string.
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(SystemPropertiesClass, key);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * get int System Property
     * @param key the key
     * @param defaultValue value returned when the property cannot be read
     * @return property value, if not found return defaultValue
     */
    public static int getSystemProperties(final String key, int defaultValue) {
        int value = defaultValue;

        // defaultValue is handed to getInt as its own fallback and is also what remains when
        // reflection fails.
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
            value = (Integer) method.invoke(SystemPropertiesClass, key, value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * determine locale whether IS China Mode
     * @return  locale is China Mode
     */
    public static boolean isLocaleChinaMode()
    {
        // True only after the profile or a China check has stored "CHINA", in any case, in
        // mLocalName.
        return (mLocalName != null && mLocalName.equalsIgnoreCase("CHINA"));
    }

    /**
     * get current language mode
     * @param context current context
     * @return current language mode
     */
    public static String getLanguageMode(Context context)
    {
        // Returns the country, not the language, of the configuration locale, e.g. "CN" for zh_CN;
        // callers compare it with "CN".
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * determine locale whether IS China Mode
     * @param context current context
     * @return  locale is China Mode
     */
    public static boolean isLocaleChinaModeDownLoad(Context context)
    {
        boolean isLocaleChina = false;


        // From Android N on, the download-type config in isLocaleChinaDownLoad decides instead of
        // the cached locale.
        if(isSDKN()){
            isLocaleChina = isLocaleChinaDownLoad(context);
        }else {
            //如果有网络的情况，优先获取网络运营商信息，否则通过语言信息判断
            if (mLocalName == null)
            {

                // Runs only while no locale is known. The subscriber ID needs READ_PHONE_STATE;
                // without it, or with no ID, the configuration country decides. A match stores
                // "CHINA" in mLocalName so later calls take the cached branch below without
                // querying telephony; an ID without a listed prefix leaves false and mLocalName
                // null.
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imsi = null;
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imsi = telManager.getSubscriberId();
                }
                if (imsi != null) {
                    Log.d("devlog", "--imsi--" + imsi);
                    if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46001") || imsi.startsWith("46003")) {
                        isLocaleChina = true;
                        mLocalName = "CHINA";
                    }
                } else {
                    if ("CN".equals(getLanguageMode(context))) {
                        Log.d("devlog", getLanguageMode(context));
                        isLocaleChina = true;
                        mLocalName = "CHINA";
                    }
                }
            } else if (mLocalName.equalsIgnoreCase("CHINA")) {
                isLocaleChina = true;
            }
        }


        return isLocaleChina;
    }

    /**
     * determine locale whether IS China Taiwan
     * @return locale is China Taiwan
     */
    public static boolean isLocaleTaiWan()
    {
        return (mLocalName != null && mLocalName.equalsIgnoreCase("TAIWAN, REPUBLIC OF CHINA"));
    }

    /**
     * determine the carrier name whether IS China Telecom
     * @return carrier is China Telecom
     */
    public static boolean isCarrierChinaTelecom()
    {
        // The carrier checks compare the stored profile carrier ignoring case and are false while
        // it is null.
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("China Telecom"));
    }

    /**
     * determine the carrier name whether IS FET
     * @return carrier is FET
     */
    public static boolean isCarrierFarEasTone()
    {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("Far EasTone"));
    }

    /**
     * determine the carrier name whether IS TWM
     * @return carrier is TWM
     */
    public static boolean isCarrierTWMobile()
    {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("TW Mobile"));
    }

    /**
     * determine the carrier name whether IS APT
     * @return carrier is APT
     */
    public static boolean isCarrierAPT()
    {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("APT"));
    }

    /**
     * determine CDA wether has only one image
     * @return CDA has only one image
     */
    public static boolean isCDAOneImageMode()
    {
        return mIsOneImage;
    }

    /**
     * read the CDA one-image flag and, if set, the brand, locale and carrier from the CDA profile
     * @param context current context
     */
    public static void initCDAOneImageChinaMode(Context context)
    {
        TypedValue outValue = new TypedValue();
        Resources resources = context.getResources();
        try {
            // The flag resource is looked up by this literal name; when absent, only the locale is
            // cleared before returning, so the one-image flag, carrier and brand keep their
            // earlier values.
            resources.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);//while cannot found the value, throws “resource not found” Exception
        } catch (Resources.NotFoundException e) {
            mLocalName = null;
            return;
        }

        if(null == outValue) {
            mIsOneImage = false;
        }else {
            // Only the coerced text "true" turns one-image mode on; any other value turns it off.
            if (outValue.coerceToString().equals("true")) {
                mIsOneImage = true;
            }else {
                mIsOneImage = false;
            }
        }
        Log.d("devlog", "--isoneimage--" + mIsOneImage);
        if(true == mIsOneImage){
            // The profile resource reuses outValue and is read only in one-image mode. Brand,
            // locale and carrier are replaced together, and only when parsing returns a profile,
            // so a parse failure keeps the earlier values.
            resources.getValue("@FIHCDAOneImage@getProfileInfo", outValue, false);
            if(null != outValue){
                CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(outValue.coerceToString().toString());
                if(null != cdaProfInfo){
                     mBrand = cdaProfInfo.strBrand;
                     mLocalName = cdaProfInfo.strLocale;
                     mCarrierName = cdaProfInfo.strCarrier;
                }
            }
        }
    }

    public static boolean ignoreInSetUpWizard(Context context)
    {
        boolean rev = false;
        int revInt = Settings.System.getInt(context.getContentResolver(),
                SETUPWIZARD_NETWORK_KEY, 0);
        if(revInt == 1){
            rev = true;
        }
        return rev;
    }

    private static String getProductBrand(){
        // Reads the manufacturer property reflectively; any exception leaves the empty string,
        // which matches none of the names in isFihPhone.
        String product_brand = "";
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            product_brand = (String) method.invoke(SystemPropertiesClass, "ro.product.manufacturer");
        } catch (Exception e) {}
        return product_brand;
    }

    public static boolean isFihPhone(){
        boolean isFih = false;
        String globalBrand = "InFocus";
        String brand = CDAUtils.getProductBrand();
        Log.d(TAG, "brand ="+brand+" mBrand="+mBrand);
        // A case-insensitive match against six manufacturer names gives true. For one further
        // manufacturer value the profile brand in mBrand must also equal globalBrand or that same
        // value, so the answer depends on initCDAOneImageChinaMode having run; with mBrand null it
        // is false.
        if(brand.equalsIgnoreCase("FIH") || brand.equalsIgnoreCase("Foxconn International Holdings Limited")
                || brand.equalsIgnoreCase("InFocus") || brand.equalsIgnoreCase("TG")|| brand.equalsIgnoreCase("TGnCo")|| brand.equalsIgnoreCase("Foxconn")){
            isFih = true;
        }else if(brand.equalsIgnoreCase("SHARP")) {
            if (globalBrand.equalsIgnoreCase(mBrand) || "SHARP".equalsIgnoreCase(mBrand)) {
                isFih = true;
            }
        }
        return isFih;
    }

    public static int getAndroidSDKVerdion() {
        // Parses the string SDK field; a parse failure leaves -1, which isSDKN treats as pre-N.
        int sdkVersion = -1;
        try {
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return sdkVersion;
    }

    public static String getMCC(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String strMCC = null;
        if(tm!=null){
            // Starts at "000" so that without READ_PHONE_STATE the result is "000" rather than
            // null. With the permission, a null or empty subscriber ID gives null, otherwise its
            // first three digits, e.g. "12345..." gives "123". A missing TelephonyManager also
            // gives null.
            String strIMSI = "000";
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                strIMSI = tm.getSubscriberId();
            }else{
                Log.e(TAG, "request failed: " + Manifest.permission.READ_PHONE_STATE);
            }
            if (!TextUtils.isEmpty(strIMSI)) {
                strMCC = strIMSI.substring(0, 3);
            }
        }
        return strMCC;
    }

    public static boolean isSKTMode(){
        // True when the profile carrier equals the listed name ignoring case; a null or empty
        // carrier gives false.
        return !TextUtils.isEmpty(mCarrierName) && "SK Telecom".equalsIgnoreCase(mCarrierName);
    }

    public static boolean isShowNetworkPermissionDialog(Context context) {
        return context.getResources().getBoolean(R.bool.config_enableNetworkPermissionDialog);
    }

    public static boolean isShowPrivacyDetails(Context context) {
        // Shown only before Android N and when isFihPhone is false; the context is not used.
        return (!isSDKN() && !isFihPhone());
    }

    public static boolean isShowEvenwellAboutPage(Context context) {
        // On Android N and later a config flag decides; before that the page shows only when
        // isFihPhone is false.
        return isSDKN()?context.getResources().getBoolean(R.bool.config_showEvenwellAboutPage):!isFihPhone();
    }

    public static boolean hasSDCardPermission() {
        boolean res = false;
        if (isSDKN()) {
            // Uses the application context from FileManagerApp, so callers need not pass one.
            Context context = FileManagerApp.getApp().getApplicationContext();
            // on Android N and later the permission comes from the resource config
            res = context.getResources().getBoolean(R.bool.config_enableSDCardPermission);
        }else {
            // before Android N only FIH phones have the sdcard permission
            res = isFihPhone();
        }
        return res;
    }

    /**
     * Constant order matters: config_dataCollectType is compared with ordinal(), so the constants
     * stand for 0, 1 and 2 in declaration order, and reordering them changes the mapping.
     */
    private static enum dataCollectType {
        NON_INFOCUS,INFOCUS_CN,INFOCUS_NONCN
    }

    public static boolean isBaiduStat(Context c) {
        // Starts true, which is also the result for any config value other than the three
        // ordinals.
        boolean baidu = true;
        int type = c.getResources().getInteger(R.integer.config_dataCollectType);
        if (type == dataCollectType.NON_INFOCUS.ordinal()) {
            // For the first type, MCC "460" gives true; otherwise the default locale must have
            // language "zh" and lower-cased country "cn". Without READ_PHONE_STATE getMCC returns
            // "000", so the locale decides.
            if (CDAUtils.getMCC(c)!=null && "460".equals(CDAUtils.getMCC(c))) {
                baidu = true;
            }else{
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                String city = locale.getCountry().toLowerCase();
                if (language!=null && city!=null && "zh".equals(language) && "cn".equals(city)) {
                    baidu = true;
                }else{
                    baidu = false;
                }
            }
        }else if (type == dataCollectType.INFOCUS_CN.ordinal()) {
            baidu = true;
        }else if (type == dataCollectType.INFOCUS_NONCN.ordinal()) {
            baidu = false;
        }
        return baidu;
    }

    /**
     * Matched by ordinal against config_cloudDownloadType like dataCollectType: the constants
     * stand for 0, 1 and 2 in declaration order.
     */
    private static enum DownloadType{
        MARKET,BAIDU,GOOGLE
    }

    public static boolean isLocaleChinaDownLoad(Context context)
    {
        // Starts true, which remains the result for any config value other than the three
        // ordinals.
        boolean isLocaleChina = true;
        int type = context.getResources().getInteger(R.integer.config_cloudDownloadType);
        if (type == DownloadType.MARKET.ordinal()) {
            //如果有网络的情况，优先获取网络运营商信息，否则通过语言信息判断
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imsi = telManager.getSubscriberId();
            }
            if (imsi != null) {
                Log.d("devlog", "--imsi--" + imsi);
                if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46001") || imsi.startsWith("46003")) {
                    isLocaleChina = true;
                    mLocalName = "CHINA";
                }
            } else {
                if ("CN".equals(getLanguageMode(context))) {
                    Log.d("devlog", getLanguageMode(context));
                    isLocaleChina = true;
                    mLocalName = "CHINA";
                }
            }
        }else if (type == DownloadType.BAIDU.ordinal()){
            isLocaleChina = true;
        }else if (type == DownloadType.GOOGLE.ordinal()){
            isLocaleChina = false;
        }
        return isLocaleChina;
    }


    public static boolean isSDKN() {
        // A failed SDK parse (-1) counts as pre-N here.
        return getAndroidSDKVerdion()>=Build.VERSION_CODES.N;//Android N, set 24
    }

    /**
     * Free bytes for the app equal block size times available blocks, e.g. 4096 × 250000 =
     * 1,024,000,000. A missing root returns 0 before StatFs is built. From API 18 the long getters
     * are used; below that the int results are widened to long before multiplying, so the product
     * cannot overflow int.
     */
    public static long getAvailableMemory(SpinnerListItem data){
        long blockSize = 0;
        long availableBlocks = 0;

        File file = new File(data.root);
        if (!file.exists()) {
            return 0;
        }

        StatFs sfs = new StatFs(data.root);
        if (Build.VERSION.SDK_INT >= 18) {
            availableBlocks = sfs.getAvailableBlocksLong();
            blockSize = sfs.getBlockSizeLong();
        } else {
            availableBlocks = sfs.getAvailableBlocks();
            blockSize = sfs.getBlockSize();
        }
        return blockSize * availableBlocks;
    }

    /**
     * Same steps as getAvailableMemory but with the total block count, giving the full size of the
     * file system holding data.root; a missing root gives 0.
     */
    public static long getTotalMemory(SpinnerListItem data){
        long blockSize = 0;
        long blockCount = 0;

        File file = new File(data.root);
        if (!file.exists()) {
            return 0;
        }
        StatFs sfs = new StatFs(data.root);
        if (Build.VERSION.SDK_INT >= 18) {
            blockCount = sfs.getBlockCountLong();
            blockSize = sfs.getBlockSizeLong();
        } else {
            blockCount = sfs.getBlockCount();
            blockSize = sfs.getBlockSize();
        }
        return blockSize * blockCount;
    }

    /**
     * Filled by the parser from the Brand, Carrier and Locale elements; a field stays null when
     * its element is absent.
     */
    static class CdaProfileInfo {
        String strBrand = null;
        String strCarrier = null;
        String strLocale = null;
    }

}
