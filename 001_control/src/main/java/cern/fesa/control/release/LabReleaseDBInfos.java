/*
 * Queries an HTTP release database for FESA classes, deploy units, instances and devices, building
 * each REST path from a base URL plus fixed segments and the caller's names and versions. Every
 * public method goes through httpGet, which returns the status code together with the whole body
 * as one string. A record counts as present only when the code is 200 and the body is longer than
 * two characters. The is-methods turn that test into a boolean; the get-methods map the JSON array
 * body into one of the nested data classes with Gson, or return null. Nothing is kept between
 * calls besides the static URL parts.
 */
package cern.fesa.control.release;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabReleaseDBInfos {

    /** The logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseDBInfos.class);

    /**
     * Read once, when the class loads, from the system property fesa.releasedb.url; later changes
     * to the property are not seen. It must end with a slash, because the segments below are
     * appended with no separator.
     */
    private static String BASE_URL=System.getProperty("fesa.releasedb.url", "http://releasedb.example:8080/csco-data/v1/fesa/");
    private static String CLASS_URL="equipment-model/";
    private static String DU_URL="deploy-unit/";
    private static String INSTANCE_URL="instance-unit/";
    private static String DEVICE_URL="device/";

    /**
     * Pairs a status code with a body. A fresh one holds a null body and code 0, and that is what
     * callers get back after any failure inside httpGet.
     */
    private static class httpresponse{
        private StringBuffer response ;
        private int responseCode;
        public httpresponse(final StringBuffer response, final int responseCode){
            this.setResponse(response);
            this.setResponseCode(responseCode);
        }
        public int getResponseCode() {
            return responseCode;
        }
        public void setResponseCode(final int responseCode) {
            this.responseCode = responseCode;
        }
        public StringBuffer getResponse() {
            return response;
        }
        public void setResponse(final StringBuffer response) {
            this.response = response;
        }
    }

    /**
     * One class record from a JSON array. There are no setters, so Gson fills the fields by
     * matching JSON keys to these field names. A key the JSON lacks leaves its field at 0 or null.
     */
    public static class fesadata {
        private String name;
        private int majorVersion;
        private int minorVersion;
        private int tinyVersion;
        private String fesaVersion;
        private int dbId;
        private String state;
        private String description;
        public String getName() {
            return name;
        }
        public int getMajorVersion() {
            return majorVersion;
        }
        public int getMinorVersion() {
            return minorVersion;
        }
        public int getTinyVersion() {
            return tinyVersion;
        }
        public String getFesaVersion() {
            return fesaVersion;
        }
        public int getDbId() {
            return dbId;
        }
        public String getState() {
            return state;
        }
        public String getDescription() {
            return description;
        }



    }
    /**
     * Deploy-unit record. Its version stays one string, while class records hold major, minor and
     * tiny as separate ints.
     */
    public static class fesaDUdata {
        private String name;
        private String version;
        private String frameworkVersion;
        private String state;
        private String description;
        public String getName() {
            return name;
        }
        public String getVersion() {
            return version;
        }
        public String getFrameworkVersion() {
            return frameworkVersion;
        }
        public String getState() {
            return state;
        }
        public String getDescription() {
            return description;
        }

    }
    /**
     * Class record as listed under a deploy unit: the fesadata fields without dbId.
     */
    public static class fesaDUClassData {
        private String name;
        private int majorVersion;
        private int minorVersion;
        private int tinyVersion;
        private String fesaVersion;
        private String state;
        private String description;
        public String getName() {
            return name;
        }
        public int getMajorVersion() {
            return majorVersion;
        }
        public int getMinorVersion() {
            return minorVersion;
        }
        public int getTinyVersion() {
            return tinyVersion;
        }
        public String getFesaVersion() {
            return fesaVersion;
        }
        public String getState() {
            return state;
        }
        public String getDescription() {
            return description;
        }


    }

    /**
     * Gson matches keys by exact field name, so renaming classname or fecname would leave those
     * fields null.
     */
    public static class fesaDeviceData {
        private String deviceName;
        private String serverName;
        private String classname;
        private String classversion;
        private String fecname;
        private String accelerator;
        private String acceleratorZone;
        private String timingDomain;

        public String getDeviceName() {
            return deviceName;
        }
        public String getServerName() {
            return serverName;
        }
        public String getClassname() {
            return classname;
        }
        public String getClassversion() {
            return classversion;
        }
        public String getFecname() {
            return fecname;
        }
        public String getAccelerator() {
            return accelerator;
        }
        public String getAcceleratorZone() {
            return acceleratorZone;
        }
        public String getTimingDomain() {
            return timingDomain;
        }


    }

    /**
     * Never throws. Any exception is logged and the caller gets code 0 and a null body, so callers
     * must test the code before touching the body.
     */
    private static httpresponse httpGet(final String url) {
        final httpresponse httpresp = new httpresponse(null, 0);
        HttpURLConnection con = null;
        try {
            final URL obj = new URL(url);

            con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            // This call sends the request and waits for the status; the log lines come after it.
            final int responseCode = con.getResponseCode();
            LOGGER.info("\nSending 'GET' request to URL : " + url);
            LOGGER.info("Response Code : " + responseCode);

            // For an error status such as 404, getInputStream throws IOException. The catch then
            // returns code 0, not the real status.
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            final StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // readLine drops line terminators, so the lines are joined with nothing between
                // them. This is harmless for JSON but merges text across lines.
                response.append(inputLine);
                LOGGER.trace(inputLine);
            }

            LOGGER.info("Response Code : " + responseCode);
            httpresp.setResponse(response);
            httpresp.setResponseCode(responseCode);
            return httpresp;
        }catch (final Exception e) {
            LOGGER.error(e.getMessage());
        }finally {
            // Closes the input stream and the connection on every path.
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached only after an exception, returning the code-0, null-body holder.
        return httpresp;
    }
    public static boolean isClassInDB(final String name, final String version){
        boolean isAvailable = false;
        String url = BASE_URL+CLASS_URL+name;
        // With version 2.1.0 the path becomes equipment-model/<name>/2/1/0/. A null or empty
        // version queries the name alone.
        if((version!= null) && ( ! version.isEmpty())) {
            url = url + "/" ;
            // split takes a regex, so the dot is escaped; an unescaped "." would match every
            // character and leave no parts.
            final String[] vv = version.split("\\.");
            for (final String v : vv) {
                url = url + v + "/";
            }
        }

        final httpresponse response = httpGet(url);
        // The code test comes first so that a failed call, with its null body, never reaches
        // length(). Requiring more than two characters rejects an empty JSON array "[]", so a name
        // the database knows but with no matching entries reads as absent.
        if(response.getResponseCode()==200 && response.getResponse().length() >2)
            isAvailable = true;
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return isAvailable;
    }

    /**
     * Builds the deploy-unit path the same way as isClassInDB, e.g. deploy-unit/<name>/1/0/0/ for
     * version 1.0.0.
     */
    public static boolean isDUInDB(final String name, final String version)
    {
        boolean isAvailable = false;
        String url= BASE_URL+DU_URL+name;
        if((version!= null) && ( ! version.isEmpty()))
        {
            url = url +"/";
            final String[] vv = version.split("\\.");
            for(final String v:vv) {
                url = url + v +"/";
            }
        }
        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2)
            isAvailable = true;
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return isAvailable;
    }
    public static boolean isInstanceInDB(final String duName, final String fecName)
    {
        boolean isAvailable = false;
        // Both names go in as path segments, e.g. instance-unit/<du>/<fec>/device/. The FEC counts
        // as present when that list is not empty.
        final String url= BASE_URL+INSTANCE_URL+duName +"/" + fecName +"/" +DEVICE_URL;

        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2)
            isAvailable = true;
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return isAvailable;
    }
    public static boolean isDeviceInDB(final String name)
    {
        boolean isAvailable = false;
        // The device name is appended as the last path segment, with no trailing slash.
        final String url= BASE_URL+DEVICE_URL+name;

        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2)
            isAvailable = true;
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return isAvailable;
    }

    /**
     * Returns null, not an empty array, when the request fails, the status is not 200, or the body
     * is "[]" or shorter.
     */
    public static fesadata[] getClassData(final String name, final String version){
        fesadata[] data= null;
        String url = BASE_URL+CLASS_URL+name;
        if((version!= null) && ( ! version.isEmpty())) {
            url = url + "/" ;
            final String[] vv = version.split("\\.");
            for (final String v : vv) {
                url = url + v + "/";
            }
        }
        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2) {
            LOGGER.info(response.getResponse().toString());
            final Gson gson = new Gson();

            // Expects the body to be a JSON array. A JSON object or malformed text makes Gson
            // throw JsonSyntaxException, which is not caught here.
            data = gson.fromJson(response.getResponse().toString(), fesadata[].class);
        }
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return data;
    }
    public static fesaDUdata[] getDUData(final String name, final String version)
    {
        fesaDUdata[] data=null;
        String url = BASE_URL+DU_URL+name;
        if((version!= null) && ( ! version.isEmpty()))
        {
            url = url + "/";
            final String[] vv = version.split("\\.");
            for(final String v:vv) {
                url = url + v + "/";
            }
        }
        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2) {
            LOGGER.trace(response.getResponse().toString());
            final Gson gson = new Gson();

            // Same parsing as getClassData, into deploy-unit records.
            data = gson.fromJson(response.getResponse().toString(), fesaDUdata[].class);
        }
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return data;
    }
    public static fesaDUClassData[] getDUClassData(final String name, final String version)
    {
        fesaDUClassData[] data=null;
        String url = BASE_URL+DU_URL+name;
        if((version!= null) && ( ! version.isEmpty()))
        {
            url = url + "/";
            final String[] vv = version.split("\\.");
            for(final String v:vv) {
                url = url + v + "/";
            }
        }
        // Lists the classes of one deploy-unit version, e.g. name FOO and version 2.0.1 give
        // deploy-unit/FOO/2/0/1/equipment-model/.
        url = url+ CLASS_URL;
        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2) {
            LOGGER.trace(response.getResponse().toString());
            final Gson gson = new Gson();

            data = gson.fromJson(response.getResponse().toString(),fesaDUClassData[].class);


        }
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return data;
    }

    public static fesaDeviceData[] getDeviceData(final String name)
    {
        fesaDeviceData[] data=null;
        final String url = BASE_URL+DEVICE_URL+name;

        final httpresponse response = httpGet(url);
        if(response.getResponseCode()==200 && response.getResponse().length() >2) {
            LOGGER.trace(response.getResponse().toString());
            final Gson gson = new Gson();

            // Maps each array element to one device record; like the other get-methods, it returns
            // null rather than an empty array when nothing is found.
            data = gson.fromJson(response.getResponse().toString(), fesaDeviceData[].class);


        }
        LOGGER.trace("Response Code : " + response.getResponseCode());
        return data;
    }





}
