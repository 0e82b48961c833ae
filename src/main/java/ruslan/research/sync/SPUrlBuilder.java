/*
 * Builds the URLs for server calls. buildAuthURL makes an unsigned sign-in URL whose query carries
 * device and app details. The other builders turn an operation into a param string such as
 * entity:id and embed it, together with the user, device and run ids, in a path signed by
 * makeSignature. Access info sits in an atomic reference that accessChanged replaces, so URLs
 * built after a credential change are signed with the new key.
 */
package ruslan.research.sync;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.entity.SPGeo;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.utils.BNUtils;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

public class SPUrlBuilder implements SPAccessChangeListener {
    public static final String TAG=SPUrlBuilder.class.getSimpleName();

    private AtomicReference<SPAppInfo> refAppInfo=
            new AtomicReference<SPAppInfo>();
    private AtomicReference<SPRunInfo> refRunInfo=
            new AtomicReference<SPRunInfo>();
    private AtomicReference<SPAccessInfo> refAccessInfo=
            new AtomicReference<SPAccessInfo>();

    private Context ct;

    public SPUrlBuilder(Context ct, SPAppInfo appInfo,
                        SPRunInfo runInfo, SPAccessInfo accessInfo) {

        this.ct=ct;

        refAppInfo.set(appInfo);
        refRunInfo.set(runInfo);
        refAccessInfo.set(accessInfo);
    }

    /* logic */

    public static String makeGeoData(Context ct) {
        // Returns null when SPGeo reports no location, otherwise lat, lng and acc joined by commas
        // with no spaces.
        SPGeo geoObj=new SPGeo(ct);

        String s;

        if(geoObj.isEmpty())s=null;
        else {

            StringBuilder builder = new StringBuilder();
            builder.append(geoObj.lat).append(",").append(geoObj.lng).append(",").append(geoObj.acc);

            s = builder.toString();
        }

        return s;
    }

    public URL buildAuthURL() throws MalformedURLException {

        SPAppInfo app= refAppInfo.get();
        SPRunInfo run= refRunInfo.get();

        // This URL needs no access info and is based on the app's auth address, so it can be built
        // before any credentials exist. Uri.Builder encodes each value it appends.
        Uri uri=Uri.parse(app.getAuthAddr() + "/auth/v2/signIn/?");

        Uri.Builder builder = uri.buildUpon()

                .appendQueryParameter("d",app.getDevID())
                .appendQueryParameter("r",run.getRunID())
                .appendQueryParameter("dp",String.valueOf(app.getDevPlatform()))
                .appendQueryParameter("do",app.getDevOS())

                .appendQueryParameter("ab",app.getBuildNumber())
                .appendQueryParameter("t",run.getTZName())
                .appendQueryParameter("dm",app.getDevModel())
                .appendQueryParameter("av",app.getVersionName())

                .appendQueryParameter("l",run.getLocale())
                .appendQueryParameter("dt",String.valueOf(app.getDevType()))
                .appendQueryParameter("a",String.valueOf(app.getAppCode()))

                .appendQueryParameter("dn", run.getDevName());

        String geo=SPUrlBuilder.makeGeoData(ct);
        if(null!=geo)builder.appendQueryParameter("geo",geo);

        uri=builder.build();

        URL url=new URL(uri.toString());

        return url;
    }

    public URL buildQueueURL(long devTS, int limit, String lastQTS) throws MalformedURLException {

        // Example: lastQTS 123 with limit 50 gives query:123,50, and a limit of zero or less gives
        // just query:123.
        String param = "query" + ":" + lastQTS;
        if (limit > 0) param += "," + limit;

        URL url = buildApiURL(String.valueOf(devTS), "GET", param);

        return url;
    }

    public URL buildHistoryURL(long devTS, String id) throws MalformedURLException {

        String param = "history" + ":" + id;

        URL url = buildApiURL(String.valueOf(devTS), "GET", param);

        return url;
    }

    public URL buildEntityURL(long devTS, String method, String id) throws MalformedURLException {

        String param="entity"+":"+id;
        URL url=buildApiURL(String.valueOf(devTS),method,param);

        return url;
    }

    public URL buildFileURL(String method, String entityID, String attachID,
                            String view, String version) throws MalformedURLException {

        // The param puts version before view, the reverse of the argument order. For example, ids
        // e1 and a1 with view thumb and version 3 give file:e1,a1,3,thumb.
        String param="file" + ":" + entityID + "," + attachID+","+version+","+view;

        URL url=buildFileURL(method,param);

        return url;
    }

    /* inner members */

    private URL buildApiURL(String devTS, String method, String param) throws MalformedURLException {

        SPAppInfo app= refAppInfo.get();
        SPRunInfo run= refRunInfo.get();

        // Access info must be set before any signed URL is built, because its getters are called
        // without a null check.
        SPAccessInfo acs= refAccessInfo.get();

        //create signature
        String signature=this.makeSignature(acs.getUserID(), acs.getAlg(),
                app.getDevID(), acs.getSk(), method, param, devTS);

        StringBuilder sb=new StringBuilder();
        // The node address is followed directly by v2, so it must end with its own separator. The
        // result has the form v2/u:USER_s:SIG_d:DEV_r:RUN_t:TS/param.
        sb.append(acs.getApiNode()).append("v2").append("/u:").append(acs.getUserID()).
                append("_s:").append(signature).append("_d:").append(app.getDevID()).
                append("_r:").append(run.getRunID()).append("_t:").append(devTS).
                append("/").append(param);

        URL url=new URL(sb.toString());

        return url;
    }

    private URL buildFileURL(String method, String param) throws MalformedURLException {

        SPAppInfo app= refAppInfo.get();
        SPRunInfo run= refRunInfo.get();

        SPAccessInfo acs= refAccessInfo.get();

        //create signature
        String signature=this.makeSignature(acs.getUserID(), acs.getAlg(),
                app.getDevID(), acs.getSk(), method, param, "");

        StringBuilder sb=new StringBuilder();
        sb.append(acs.getFileNode()).append("v2").append("/u:").append(acs.getUserID()).
                append("_s:").append(signature).append("_d:").append(app.getDevID()).
                append("_r:").append(run.getRunID()).
                append("/").append(param);

        URL url=new URL(sb.toString());

        return url;
    }

    private String makeSignature(String userID, int[] alg, String devID, String secretKey,
                                 String method, String param, String devTS_API) {

        // Method, param, timestamp and device id are joined with no separators, and this order is
        // part of what the signature covers.
        String fragment = method + param + devTS_API + devID;

        fragment = BNUtils.md5(fragment);

        String encodeStr = fragment + userID;

        // Lowercasing happens before the secret key is appended, so the key keeps its case while
        // the hash and the user id do not.
        encodeStr = encodeStr.toLowerCase();

        encodeStr = encodeStr + secretKey;

        StringBuilder signatureBuilder = new StringBuilder();
        int len = alg.length;
        char[] encChars = encodeStr.toCharArray();

        // alg holds pairs of start offset and character count into encodeStr. For example,
        // {0,4,10,2} takes characters 0 to 3 and then 10 and 11. An odd-length array or an
        // out-of-range pair throws.
        for (int i = 0; i < len; i += 2)
            signatureBuilder.append(encChars, alg[i], alg[i + 1]);

        String signature = signatureBuilder.toString();
        signature = BNUtils.md5(signature);

        return signature;
    }

    @Override
    public void accessChanged(SPAccessInfo accessInfo) {
        // Replacing the reference lets later builds sign with the new access info without locking,
        // while URLs built earlier keep their old signatures.
        this.refAccessInfo.set(accessInfo);
    }
}
