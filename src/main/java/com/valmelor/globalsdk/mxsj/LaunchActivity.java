/*
 * Runs the launch screen that gets the game ready before MainActivity opens. It asks the version
 * server for gateway, language, CDN and version data. It then either sends the user to the app
 * store or builds a local list of known resources in md5.txt. It fetches the remote resource
 * manifest on a worker thread and picks which resources this launch must download. Control passes
 * onCreate → reqVerStart → reqVerOk → preloadGame → (getFromAssets) → downloadGameRes →
 * readDefaultJson → LoadUtil.load or gameStart. State is shared through static fields in GameCons
 * and TxtUtil.txtUrlList, and CommonUtil.LaunchHandler receives "progress" and "startGame"
 * commands. GameCons.updateTime counts finished download rounds ("" then "1", "2", "3"), and each
 * round loads a different slice of the resources.
 */
package com.valmelor.globalsdk.mxsj;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.xindong.tyrantdb.TyrantdbGameTracker;
import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.mxsj.cons.QudaoCons;
import com.valmelor.globalsdk.mxsj.util.CommonUtil;
import com.valmelor.globalsdk.mxsj.util.HttpRequestUtil;
import com.valmelor.globalsdk.mxsj.util.LanguageUtil;
import com.valmelor.globalsdk.mxsj.util.LoadUtil;
import com.valmelor.globalsdk.mxsj.util.QudaoUtil;
import com.valmelor.globalsdk.mxsj.util.RequestQueueUtil;
import com.valmelor.globalsdk.mxsj.util.SharedPreferencesUtils;
import com.valmelor.globalsdk.mxsj.util.ThinkingAnalyticsMgr;
import com.valmelor.globalsdk.mxsj.util.TxtUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {

    private TextView textView;
    private ProgressBar progressBar;
    private List<String> resList;//本次加载的资源列表
    /**
     * Language code sent with the version request, taken from the saved "lang" preference or else
     * from the device language.
     */
    private String lan;
    /**
     * Static Volley queue from RequestQueueUtil, set on each reqVerStart call.
     */
    public static RequestQueue sRequestQueue;
    private long loadTimeMillis=0;//开始加载的时间戳
    /**
     * Whole seconds from loadTimeMillis to gameStart, read later by loadTimeReportTask.
     */
    private long dur=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GameCons.launchInit is a static flag that nothing here resets, so any later instance in
        // the same process closes at once and the launch flow runs only once per process.
        if (GameCons.launchInit) {
            finish();
            return;
        }
        GameCons.launchInit = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        //隐藏虚拟按键
        hideBottomUIMenu();

        //初始化，选择语言
        String langStr = String.valueOf(SharedPreferencesUtils.getParam(LaunchActivity.this, "lang",""));
        // An empty saved "lang" means the user never chose one, so the device language is used.
        if(CommonUtil.isEmpty(langStr)){
            lan=CommonUtil.getLanguage();
        }else{
            lan=langStr;
        }
        System.out.println("系统默认语言："+lan);

        //加载页面布局
        setContentView(R.layout.activity_launch);
        progressBar = findViewById(R.id.progressBar);
        textView = findViewById(R.id.textView);
        textView.setText("Detecting Server...");
        progressBar.setMax(100);
        progressBar.setProgress(0);

        //设置百分比
        CommonUtil.LaunchHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String cmd = message.getData().getString("cmd");
                if (cmd == "progress") {
                    String s = message.getData().getString("progress");
                    textView.setText(s);
                    // The bar max is 100, so progressValue is read as a percentage, e.g. 45 fills
                    // the bar to 45%.
                    int progress = message.getData().getInt("progressValue");
                    progressBar.setProgress(progress);

                } else if (cmd == "startGame"){
                    gameStartThread();
                }
            }
        };

        // Analytics server address, assigned before ThinkingAnalyticsMgr.init is called below.
        GameCons.ta_server_url="https://ta.example/";


        ThinkingAnalyticsMgr.init(this);

        //配置渠道
        QudaoUtil.qudao= QudaoCons.SHOU_MENG_OVERSEAS_4;
        QudaoUtil.QU_DAO_NAME= QudaoCons.QUDAO_NAME_4;
        GameCons.VERSION_URL="https://h5.example/api/v1/server/getVerUpUrl?cc="+QudaoUtil.qudao;
        GameCons.NAME_SPACE="h5.example";

        GameCons.appPackageName= CommonUtil.getPackageName(LaunchActivity.this);
        // The preload path is built from the package name, e.g. package p gives
        // /data/data/p/files/DGame/, and it is passed to MainActivity as the "preloadPath" extra.
        GameCons.PRELOAD_PATH="/data/data/"+GameCons.appPackageName+"/files/DGame/";

        //检测版本文件
        reqVerStart();
    }

    /**
     * Sends the version request through Volley, which delivers both callbacks on the main thread.
     * On success the body goes to reqVerOk. On failure a toast and a progress message tell the
     * user to check the network, and the launch stops there.
     */
    private void reqVerStart() {
        sRequestQueue = RequestQueueUtil.getRequestQueue(LaunchActivity.this);
        String loginReq=GameCons.VERSION_URL+"&lang="+lan;
        final StringRequest stringRequest = new StringRequest(loginReq, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                reqVerOk(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                Toast.makeText(LaunchActivity.this, "Please check your network and try again", Toast.LENGTH_SHORT).show();
                LoadUtil.loadStepProgress(0,1,"Please check your network and try again");
            }
        });

        // Timeout 15000 ms, 5 retries and Volley's default backoff multiplier (1), so the timeout
        // doubles on each retry (15 s, 30 s, 60 s …) over up to six attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        sRequestQueue.add(stringRequest);
    }

    /**
     * Reads the version reply and stores its fields in GameCons. The reply's "d" member is a
     * string that holds a second JSON document, so it is parsed twice. Any missing required key
     * throws JSONException and shows "version error".
     */
    private void reqVerOk(String response) {
        ThinkingAnalyticsMgr.appTrack("req_version_ok", "", GameCons.getServerTime());
        try {
            JSONObject responseJson = new JSONObject(response);
            String d=responseJson.getString("d");
            JSONObject dataJson = new JSONObject(d);
            GameCons.GATE_WAY=dataJson.getString("gate_way");
            GameCons.LANGUAGE=dataJson.getString("language");
            GameCons.VERSION=dataJson.getString("version");
            GameCons.isDebug=dataJson.getInt("isDebug");
            GameCons.loadingLang=dataJson.getString("loading");
            // "loading" is optional: when empty, the LanguageUtil texts keep their earlier values.
            if(!CommonUtil.isEmpty(GameCons.loadingLang)) {
                JSONObject language = new JSONObject(GameCons.loadingLang);
                LanguageUtil.downloadApk = language.getString("apk_update");
                LanguageUtil.loadPreloadVerFile = language.getString("check_update");
                LanguageUtil.loadServerVerFileErr = language.getString("check_update_failed");
            }

            String version = dataJson.getString("version");
            // A version given as the literal string "null" is treated as no version.
            if (version == "null"||version.equals("null")) {
                LoadUtil.loadStepProgress(0,1,"version error");
            } else {
                // Dots become dashes before the split, so "1.7.3" gives ["1","7","3"]:
                // minorVersion 7 and newVersion "3".
                String[] versionParts = version.replace(".","-").split("-");
                int minorVersion = Integer.parseInt(versionParts[1]);//小版本号
                GameCons.newVersion=versionParts[2];//大版本号
                GameCons.CDN=dataJson.getString("cdn");

                if(dataJson.has("t")){
                    long serverTime=dataJson.getLong("t");
                    long clientTime=new Date().getTime();

                    // Worked example: client 1000500 ms and server 1000000 ms give a gap of 500.
                    GameCons.serverTimeGap=clientTime-serverTime;//客户端时间相对服务器偏大多少毫秒
                }

                // A minorVersion above 6 (e.g. 7) needs a new package. The preload dir is deleted
                // and updateTime is cleared, so the next install starts again from the first
                // round, and the store page opens. A value of 6 or lower continues to preload.
                if (minorVersion > 6){
                    //跳转到应用商店下载新包
                    ThinkingAnalyticsMgr.appTrack("download_apk", "", GameCons.getServerTime());
                    CommonUtil.deletePreloadDir();
                    SharedPreferencesUtils.setParam(getApplication(), "updateTime", "");
                    LoadUtil.loadStepProgress(0,1,LanguageUtil.downloadApk);
                    CommonUtil.showMarket(LaunchActivity.this);
                } else {
                    // The saved round counter, where "" means resources were never loaded;
                    // readDefaultJson and gameStart both branch on it.
                    GameCons.updateTime=String.valueOf(SharedPreferencesUtils.getParam(LaunchActivity.this, "updateTime", ""));
                    System.out.println("GameCons.updateTime: "+GameCons.updateTime);
                    // Timing starts here, so dur covers the manifest check and the downloads up to
                    // gameStart.
                    loadTimeMillis=System.currentTimeMillis();
                    preloadGame();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LoadUtil.loadStepProgress(0,1,"version error");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to the tracker only when TapDB is enabled.
        if(GameCons.isOpenTapdb){
            TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * API 12–18 only hide the navigation bar. API 19 and up use sticky immersive fullscreen with a
     * translucent navigation bar. API 11 and lower change nothing.
     */
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // These UI flags can be cleared while the window lacks focus, so they are set again
        // whenever focus returns.
        if(hasFocus){
            hideBottomUIMenu();
        }
    }

    /**
     * readDefaultJson runs on a worker thread, so starting the next activity must be posted to the
     * UI thread.
     */
    private void gameStartOnUIThread(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameStart();
            }
        });
    }

    /**
     * Moves the round counter one step forward, logs the load time for that round, then swaps to
     * MainActivity. The old value is kept in updateTime so the report below runs only if a round
     * finished. After "3" no branch matches and the counter stays at "3".
     */
    private void gameStart(){
        String updateTime = GameCons.updateTime;
        if(CommonUtil.isEmpty(GameCons.updateTime)) {
            ThinkingAnalyticsMgr.appTrack("first_update_over", "", GameCons.getServerTime());
            long loadEndMillis=System.currentTimeMillis();//结束当前加载的，获得字段dur
            // Integer division drops the fraction, e.g. 12900 ms gives dur 12.
            dur=(loadEndMillis-loadTimeMillis)/1000;
            System.out.println("第一次加载时间dur："+dur);

            SharedPreferencesUtils.setParam(getApplication(), "updateTime", "1");
            GameCons.updateTime="1";
        }else if(GameCons.updateTime.equals("1")){
            ThinkingAnalyticsMgr.appTrack("second_update_over", "", GameCons.getServerTime());
            long loadEndMillis=System.currentTimeMillis();//结束当前加载的，获得字段dur
            dur=(loadEndMillis-loadTimeMillis)/1000;
            System.out.println("第二次加载时间dur："+dur);

            SharedPreferencesUtils.setParam(getApplication(), "updateTime", "2");
            GameCons.updateTime="2";
        }else if(GameCons.updateTime.equals("2")){
            ThinkingAnalyticsMgr.appTrack("third_update_over", "", GameCons.getServerTime());
            long loadEndMillis=System.currentTimeMillis();//结束当前加载的，获得字段dur
            dur=(loadEndMillis-loadTimeMillis)/1000;
            System.out.println("第三次加载时间dur："+dur);

            SharedPreferencesUtils.setParam(getApplication(), "updateTime", "3");
            GameCons.updateTime="3";
        }
        Intent startIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity on top of the stack instead of
        // stacking a second one.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startIntent.putExtra("preloadPath",  GameCons.PRELOAD_PATH);

        startActivity(startIntent);
        // Zero animations make the swap from the loading screen immediate.
        overridePendingTransition(0, 0);
        finish();//结束加载界面

        // The load time is reported only for a launch that finished one of the three rounds.
        if (!updateTime.equals(GameCons.updateTime)) {
            // The report runs on its own thread because it makes an HTTP request. It reads the
            // counter after the increment, so num matches the round just finished.
            new Thread(loadTimeReportTask).start();
        }
    }

    /**
     * Counts failed manifest downloads for loadSVerfileErr; it is never reset in this class.
     */
    private int downloadServerNum=0;
    /**
     * Needs reqVerOk to have run first, because the tracker init uses GameCons.newVersion. If
     * md5.txt exists, its entries are loaded into TxtUtil.txtUrlList. Otherwise the bundled asset
     * manifest seeds that list. Both paths end in downloadGameRes.
     */
    private void preloadGame() {

        if(GameCons.isOpenTapdb){
            //初始化Tapdb数据统计平台
            TyrantdbGameTracker.init(LaunchActivity.this, "YOUR_TAPDB_APP_ID", QudaoUtil.QU_DAO_NAME, GameCons.newVersion, false);
        }

        //创建目录
        String targetDir = CommonUtil.getTargetDir();
        File dirFile = new File(targetDir);
        if (!dirFile.exists()) { //如果文件夹不存在
            dirFile.mkdirs(); //创建文件夹
        }
        //获取本地default文件
        LoadUtil.loadStepProgress(0,1, LanguageUtil.loadPreloadVerFile);
        String loaclDefaultFilePath=CommonUtil.getTargetDir()+"md5.txt";
        File defaultFileLocal = new File(loaclDefaultFilePath);
        // Lines are deduplicated by the part before "?", and HashMap.put keeps the last line. For
        // example, "a.json?v=1" followed by "a.json?v=2" keeps only "a.json?v=2". The resulting
        // list has no set order.
        if (defaultFileLocal.exists()) { //如果文件存在
            //使用本地默认资源文件判断
            List<String> lines=TxtUtil.getFileContent(defaultFileLocal);
            int totalLines=lines.size();
            //遍历一遍，剔除md5不同的文件路径，保留新的文件路径
            TxtUtil.txtUrlList=new ArrayList<String>();
            Map<String, String> myMap = new HashMap<>();//放md5
            boolean has_duplicate_value=false;
            for (int i = 0; i < totalLines; i++) {
                String md5Path = lines.get(i);
                // Blank lines are skipped, so they never become empty keys.
                if(!CommonUtil.isEmpty(md5Path)) {
                    String key = md5Path.split("\\?")[0];


                    //md5.txt中2个还是多个都无所谓了，只要把最新的图片读过来即可
                    if(!has_duplicate_value&&myMap.containsKey(key)){
                        has_duplicate_value=true;
                    }
                    myMap.put(key, md5Path);
                }
            }

            StringBuilder sb=new StringBuilder();
            Set<Map.Entry<String, String>> entrySet = myMap.entrySet();
            for (Map.Entry<String, String> me:entrySet) {
                String value=me.getValue();
                // Uses the same "\r\n" separator that getFromAssets writes.
                String valueAndLong=value+"\r\n";
                sb.append(valueAndLong);
                TxtUtil.txtUrlList.add(value);
            }
            //如果md5.txt里有前缀key相同的值，删掉原来的md5.txt，重新写一次
            if(has_duplicate_value) {
                CommonUtil.deleteFile(loaclDefaultFilePath);
                String fileName = "md5.txt";
                TxtUtil.writeTxtToFile(sb.toString(), CommonUtil.getTargetDir(), fileName);
                System.out.println("保存md5文件 over!");
            }



            downloadGameRes();
        } else { //如果文件不存在，用本地默认的resource
            // With no md5.txt, the manifest bundled in the APK assets stands in for the list of
            // already present resources.
            String path = "game/resource/default.res.json";
            //使用默认资源文件
            getFromAssets(path);
        }

    }

    /**
     * 根据文件名读取assets中的资源配置，生成md5.txt后开始下载资源
     * @param file 文件名
     * @return 空字符串
     */
    public String getFromAssets(String file) {

        // Never reassigned, so the method always returns "". Its real effect is writing md5.txt
        // and filling TxtUtil.txtUrlList.
        String result = "";
        try {
            InputStream in = getResources().getAssets().open(file);
            //获取文件的字节数
            int lenght = in.available();
            StringBuffer sb = new StringBuffer();
            //逐字节读取文件内容
            for(int i=0; i<lenght; i++){
                sb.append((char)in.read());
            }
            in.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonObject.getJSONArray("resources");
            int total = jsonArray.length();
            System.out.println("total："+total);
            TxtUtil.txtUrlList=new ArrayList<String>();
            String writeStr="";
            JSONObject resJson;
            String url ;// http://XXXX/resource/ui/commonui.json?v=v1.3.5
            String[] urlArr ;
            String atlasMd5;
            // Each manifest url becomes one line. A UI atlas json that has atlasMd5 adds a second
            // line for its png.
            for (int i = 0 ;i< total; i++) {
                resJson = (JSONObject)jsonArray.get(i);
                url = resJson.getString("url");

                //写md5
                writeStr+=(url+"\r\n");
                TxtUtil.txtUrlList.add(url);

                if(url.indexOf("resource/ui/")!=-1&&url.indexOf(".json")!=-1){
                    //转为png
                    urlArr = url.replace("json","png").split("=");
                    if(!resJson.isNull("atlasMd5")){
                        atlasMd5 = resJson.getString("atlasMd5");

                        //url+atlas_md5
                        String urlAndLong=urlArr[0]+"="+atlasMd5;
                        writeStr+=(urlAndLong+"\r\n");
                        TxtUtil.txtUrlList.add(urlAndLong);
                    }
                }
            }

            //写MD5文件
            String fileName = "md5.txt";
            TxtUtil.writeTxtToFile(writeStr, CommonUtil.getTargetDir(), fileName);

            //创建目录
            String targetDir = CommonUtil.getTargetDir()+"resource/";
            File dirFile = new File(targetDir);
            if (!dirFile.exists()) { //如果文件夹不存在
                dirFile.mkdirs(); //创建文件夹
            }

            downloadGameRes();
        } catch (Exception e) {
            // Any read or parse error is only printed, so downloadGameRes is not reached on this
            // path.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches the CDN copy of default.res.json on a new thread and saves it under resource/. On
     * success it calls readDefaultJson; on failure it calls loadSVerfileErr.
     */
    private void downloadGameRes() {
        //创建目录
        String targetDir = CommonUtil.getTargetDir();

        //下载默认资源文件
        String defaultPath = targetDir+"resource/default.res.json";
        //使用了追加模式-删除默认文件
        CommonUtil.deleteFile(defaultPath);

        //添加ignore文件
        addIgnore(targetDir);

        // The thread appends to this file, so the delete above keeps a retry from adding to an
        // older copy.
        final File defaultFile = new File(defaultPath);
        Runnable networkTask = new Runnable() {

            @Override
            public void run() {
                HttpURLConnection con = null;
                InputStream in = null;
                FileOutputStream out = null;
                boolean isDownInit=false;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    String dateStr = sdf.format(date);
                    // The query is VERSION, a dash, then today's date as yyyy-MM-dd, so the URL
                    // changes with each version and each day.
                    String remoteUrl = GameCons.CDN + "resource/default.res.json"+"?v="+GameCons.VERSION+"-"+dateStr;
                    System.out.println("==================远程版本文件路径:"+remoteUrl);
                    URL url = new URL(remoteUrl);


                    con = (HttpURLConnection) url.openConnection();
                    // The buffer is reset before each attempt because readDefaultJson appends the
                    // file into it.
                    CommonUtil.remoteDefaultDataSB = new StringBuffer();
                    // Only HTTP 200 counts as success; any other status or exception leaves
                    // isDownInit false and goes to the retry path.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();
                        //追加模式
                        out = new FileOutputStream(defaultFile, true);

                        //远程文件size
                        int sizeFile = con.getContentLength();

                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }

                        isDownInit=true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //关闭IO流
                    try {
                        if (out != null)
                            out.close();
                        if (in != null)
                            in.close();
                        if (con != null)
                            con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If closing throws, the runnable ends here and neither readDefaultJson
                        // nor the retry runs.
                        return;
                    }
                }

                // readDefaultJson runs on this same worker thread, not on the UI thread.
                if(isDownInit){
                    ThinkingAnalyticsMgr.appTrack("load_server_ver_file_ok", "", GameCons.getServerTime());
                    readDefaultJson(defaultFile);
                }else{
                    //app启动下载服务器上的版本文件报错-重新请求3次
                    loadSVerfileErr();
                }
            }
        };

        Thread thread = new Thread(networkTask);
        thread.start();
    }

    //失败后重新请求3次
    private void loadSVerfileErr() {
        //报错后休眠1秒继续下载，不立即请求服务器
        try {
            // The one-second pause blocks the download worker thread, not the UI.
            Thread.currentThread().sleep(1000);
        } catch (Exception e) {
        }

        // Failures 1 and 2 start a new download thread, and the third shows the error. This makes
        // at most three download attempts in total.
        downloadServerNum++;
        if (downloadServerNum < 3) {
            //重新请求
            downloadGameRes();
        }else{
            LoadUtil.loadStepProgress(0,1,LanguageUtil.loadServerVerFileErr);
            System.out.println("下载服务器上的版本文件失败，请检查网络");
        }
    }
    /**
     * Compares the remote manifest with TxtUtil.txtUrlList and builds resList for the current
     * round. It then starts the game or hands the list to LoadUtil.load.
     */
    private void readDefaultJson(File defaultFile) {
        try {
                InputStream is = new FileInputStream(defaultFile);
                int length = is.available();
                for (int i=0; i < length; i++){
                    CommonUtil.remoteDefaultDataSB.append((char) is.read());
                }
                is.close();
                JSONObject defaultJson = new JSONObject(CommonUtil.remoteDefaultDataSB.toString());
                JSONArray remoteDefaultData = defaultJson.getJSONArray("resources");

                JSONObject resJson;
                String name;
                String url;//http://XXXX/resource/ui/commonui.json?v=v1.3.5
                resList=new ArrayList<String>();

                String[] urlArr ;
                String atlasMd5;//url  resource/ui/commonui.json?v=v1.3.5

                // 进度条的最大值
                int total = remoteDefaultData.length();
                for (int i = 0 ;i< total; i++) {
                    // Progress is reported as i of total, e.g. the tenth of 200 entries gives
                    // 9/200.
                    LoadUtil.loadStepProgress(i,total,LanguageUtil.loadPreloadVerFile);

                    resJson = (JSONObject)remoteDefaultData.get(i);
                    name = resJson.getString("name");
                    url = resJson.getString("url");//http://XXXX/resource/ui/commonui.json?v=v1.3.5

                    //已存在远程资源和其默认图集资源  过滤
                        //存在远程资源
                        if(TxtUtil.txtUrlList!=null&&LoadUtil.hasUrl(TxtUtil.txtUrlList,url)) {
                            //非图集直接过滤
                            if(url.indexOf("resource/ui/")==-1||url.indexOf(".json")==-1){
                                continue;
                            }
                            urlArr = url.replace("json","png").split("=");
                            if(resJson.isNull("atlasMd5")){
                                continue;
                            }
                            atlasMd5 = resJson.getString("atlasMd5");
                            String picUrl=urlArr[0]+"="+atlasMd5;
                            //存在默认图集资源
                            if(LoadUtil.hasUrl(TxtUtil.txtUrlList,picUrl)){
                                continue;
                            }
                        }


                    //如果从未下载过游戏资源，剔除首次启动游戏无需下载的文件
                    if(CommonUtil.isEmpty(GameCons.updateTime)){
                        if(url.indexOf("resource/heros/")!=-1){
                            if (LoadUtil.hasRes(GameCons.UPDATE_RES_HERO,url)) {
                                resList.add(url);
                            }
                            continue;
                        }
                        if(url.indexOf("resource/effect/")!=-1&&LoadUtil.hasRes(GameCons.FIRST_NO_UPDATE_EFF,url)){
                            continue;
                        }
                        if(url.indexOf("resource/skill/")!=-1){
                            if (LoadUtil.hasRes(GameCons.FIRST_UPDATE_SKILL,url)) {
                                resList.add(url);
                            }
                            continue;
                        }
                        if(url.indexOf("resource/map/")!=-1){
                            if (LoadUtil.hasRes(GameCons.FIRST_UPDATE_MAP,url)) {
                                resList.add(url);
                            }
                            continue;
                        }
                    }else if(GameCons.updateTime.equals("1")){
                        //第二次只更新英雄和地图资源
                        if(url.indexOf("resource/heros/")!=-1&&!LoadUtil.hasRes(GameCons.UPDATE_RES_HERO,url)&&!LoadUtil.hasRes(GameCons.UPDATE_RES_HERO_3,url)) {
                            resList.add(url);
                        }
                        if(url.indexOf("resource/map/")!=-1&&!LoadUtil.hasRes(GameCons.FIRST_UPDATE_MAP,url)){
                            resList.add(url);
                        }
                        continue;
                    }else if(GameCons.updateTime.equals("2")){
                        //第三次只更新英雄、特效和技能资源
                        if (url.indexOf("resource/heros/") != -1) {
                            if (LoadUtil.hasRes(GameCons.UPDATE_RES_HERO_3, url)) {
                                resList.add(url);
                            }
                            continue;
                        }
                        if(url.indexOf("resource/effect/")!=-1&&LoadUtil.hasRes(GameCons.FIRST_NO_UPDATE_EFF,url)){
                            resList.add(url);
                            continue;
                        }
                        if(url.indexOf("resource/skill/")!=-1&&!LoadUtil.hasRes(GameCons.FIRST_UPDATE_SKILL,url)){
                            resList.add(url);
                        }
                        continue;
                    }else{
                        //以下资源全更新
                    }
                    //如果是图集，同时加载对应的png
                    if(url.indexOf("resource/ui/")!=-1&&url.indexOf(".json")!=-1){
                        String picUrl = url.replace("json","png");
                        if(!resJson.isNull("atlasMd5")){
                            atlasMd5 = resJson.getString("atlasMd5");
                            urlArr = picUrl.split("=");
                            picUrl = urlArr[0]+"="+atlasMd5;
                        }
                        resList.add(picUrl);
                    }
                    resList.add(url);
                }
                System.out.println("==================readDefaultJson对比完成:"+CommonUtil.getStamp());
                System.out.println("+++++++++++++++++++++++++++++++++++++");
                System.out.println("resList："+resList.size());
                System.out.println("+++++++++++++++++++++++++++++++++++++");

                // 加载远程服务器上的资源
                if(resList.size()==0){
                    gameStartOnUIThread();
                }else{
                    LoadUtil.load(resList, false);
                }
            } catch (Exception e) {
                // A read or parse failure shows the error text; unlike download failures it is not
                // retried.
                e.printStackTrace();
                LoadUtil.loadStepProgress(0,1,LanguageUtil.loadServerVerFileErr);
            }

    }

    /**
     * Called from the handler's "startGame" command; runOnUiThread runs the task at once when
     * already on the UI thread.
     */
    private void gameStartThread(){
        gameStartOnUIThread();
    }


    /**
     * Appends dur and the round number to LOAD_TIME_URL, e.g. dur 12 after round "2" sends
     * LOAD_TIME_URL+"12&num=2&country="+c.
     */
    Runnable loadTimeReportTask = new Runnable() {

        @Override
        public void run() {
            String c=CommonUtil.getCountry();
            if(GameCons.updateTime.equals("1")){
                HttpRequestUtil.httpRequest(GameCons.LOAD_TIME_URL+dur+"&num=1&country="+c);
            }else if(GameCons.updateTime.equals("2")){
                HttpRequestUtil.httpRequest(GameCons.LOAD_TIME_URL+dur+"&num=2&country="+c);
            }else if(GameCons.updateTime.equals("3")){
                HttpRequestUtil.httpRequest(GameCons.LOAD_TIME_URL+dur+"&num=3&country="+c);
            }
        }
    };

    /**
     * Creates the folder if needed and puts an empty .nomedia file in it, so Android media
     * scanning skips the downloaded images. An existing file is left as is, and a creation error
     * is only printed.
     */
    private void addIgnore(String path) {
        File dirFile = new File(path);
        if (!dirFile.exists()) { //如果文件夹不存在
            dirFile.mkdirs(); //创建文件夹
        }

        File file = new File(path + "/.nomedia");
        if (file.exists() && file.isFile()) {
            return;
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the loading screen cannot be closed while it works.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(GameCons.isOpenTapdb) {
            //TapDB数据统计
            TyrantdbGameTracker.onResume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(GameCons.isOpenTapdb) {
            //TapDB数据统计
            TyrantdbGameTracker.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the resource list so it can be freed with the activity.
        if (resList != null) {
            resList = null;
        }
        // The anonymous Handler holds this activity and its views, so the static reference is
        // cleared here.
        if (CommonUtil.LaunchHandler != null) {
            CommonUtil.LaunchHandler = null;
        }
        super.onDestroy();

        // finish() is called when destruction was not already the result of finishing.
        if(!isFinishing()){
            finish();
        }
    }
}
