/*
 * Sends requests to the OCR vision service at the base address from OcrMCUtils.getOcrServiceIp()
 * and turns the replies into text, bytes, an uploaded image file or a local temp file. The kdCloud
 * methods and the GET helpers built on getHttpGetObj sign each request with kdCloudPlatformHeader.
 * It reads a client id and secret from the cvp_service_auth_config row with id 1 and signs the
 * method, the path from getUri, the sorted parameters and a fresh nonce and timestamp. All
 * requests go through one static pooled client, and each carries the current traceId as
 * X-Request-Id and in its logs. A non-200 status or an IOException becomes a KDBizException with a
 * localized message.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import kd.ai.cvp.entity.param.OcrParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * @Description Http工具类
 */
public class OcrHttpClientUtils {
    private static final Log logger = LogFactory.getLog(OcrHttpClientUtils.class);
    /**
     * Timeouts in milliseconds: 5000 ms to connect, 5000 ms to lease a pooled connection, and
     * 600000 ms (ten minutes) between reads of a reply.
     */
    private static int default_connectionTimeout = 5000;
    private static int default_connectRequestTimeout = 5000;
    private static int default_readTimeout = 600000;
    /**
     * Default config of the shared client; a request that calls setConfig with its own
     * RequestConfig uses that one instead of this default.
     */
    private static RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(default_connectionTimeout)
            .setConnectionRequestTimeout(default_connectRequestTimeout)
            .setSocketTimeout(default_readTimeout)
            .build();
    /**
     * LaxRedirectStrategy follows redirects for POST as well as GET; the pool allows 20
     * connections in total and 10 per route.
     */
    private static HttpClientBuilder httpClientBuilder = HttpClients.custom()
            .setRedirectStrategy(new LaxRedirectStrategy())
            .setDefaultRequestConfig(requestConfig)
            .setMaxConnTotal(20)
            .setMaxConnPerRoute(10);
    /**
     * Built once when the class loads and shared by every request in this class, so the pool
     * limits above cover all callers together.
     */
    private static CloseableHttpClient httpClient = httpClientBuilder.build();


    /**
     * 云平台客户端Post
     *
     * @param api        请求地址
     * @param httpEntity Post参数
     * @return 返回请求Json字符串
     **/
    public static String kdCloudHttpClientPost(String api, final HttpEntity httpEntity) throws Exception {
        // Takes the traceId from the current RequestContext, so it must run on a thread that has
        // one.
        String traceId = RequestContext.get().getTraceId();
        return kdCloudHttpClientTraceIdPost(api, httpEntity, traceId);
    }

    /**
     * The caller supplies the traceId used in X-Request-Id. The reply text is passed through
     * OcrControlUtils.unicodeDecode before it is returned.
     */
    public static String kdCloudHttpClientTraceIdPost(String api, final HttpEntity httpEntity, String traceId) throws Exception {
        String method = "POST";
        // Params are null here, so the signature covers only the method, the path, the nonce and
        // the timestamp; the POST body is not part of it.
        Header[] headers = kdCloudPlatformHeader(method, api, null, traceId);
        String respStr = httpClientPostByHttpEntity(httpClient, api, httpEntity, headers);
        return OcrControlUtils.unicodeDecode(respStr);
    }


    /**
     * 云平台客户端Post
     *
     * @param api        请求地址
     * @param httpEntity Post参数
     * @return 返回请求字节流
     **/
    public static byte[] kdCloudHttpClientPostForFile(String api, final HttpEntity httpEntity) throws Exception {
        // Builds the same signed headers as the text POST but returns the raw body bytes with no
        // decoding.
        String traceId = RequestContext.get().getTraceId();
        String method = "POST";
        Header[] headers = kdCloudPlatformHeader(method, api, null, traceId);
        return httpClientPostForBytesByHttpEntity(httpClient, api, httpEntity, headers);
    }

    /**
     * Posts to base address + api. On status 200 it returns the whole body as a byte array. On any
     * other status it reads the body as UTF-8 text into the message and throws with error code
     * 30113. An IOException from the call or from reading the body is logged with its stack trace
     * and replaced by a generic retry message.
     */
    private static byte[] httpClientPostForBytesByHttpEntity(CloseableHttpClient httpClient, String api, HttpEntity httpEntity, Header[] headers) {
        String url = OcrMCUtils.getOcrServiceIp();
        HttpPost httpPost = new HttpPost(url + api);
        httpPost.setConfig(getTimeOutConfig());
        httpPost.setEntity(httpEntity);
        httpPost.setHeaders(headers);
        logger.info(String.format("%s%s 接口,调用云平台算法接口获取 traceId: %s", url, api, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            logger.info(String.format("%s%s 接口,POST 调用云平台算法识别返回信息: traceId: %s", url, api, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            if (HttpStatus.SC_OK != statusLine.getStatusCode()) {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s", SerializationUtils.toJsonString(statusLine),
                        EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{});
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(), message));
                throw new KDBizException(new ErrorCode("30113", message));
            }
            // Reads the entire body into memory while the response is still open; the
            // try-with-resources closes it afterwards.
            return EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误error信息：%s", url, api, RequestContext.get().getTraceId(), e.getMessage()), e);
            throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试", "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{}));
        }
    }


    /**
     * Params are signed and appended to the URL as given; unlike getHttpGetObj, httpClientGet does
     * not URL-encode their values.
     */
    public static String kdCloudHttpClientGet(String api, List<OcrParam> params) throws Exception {
        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        Header[] headers = kdCloudPlatformHeader(method, api, params, traceId);
        return httpClientGet(httpClient, api, headers, params);
    }

    /**
     * Fetches an image with a signed GET and streams the body straight into the image file
     * service. It returns whatever upload returns. The storage path comes from the tenant and
     * account of the passed rc, not of the current context.
     */
    public static String httpGetResponseFileForImageUpload(String api, List<OcrParam> params, String imageId, RequestContext rc) throws Exception {
        String url = OcrMCUtils.getOcrServiceIp() + api;
        HttpGet httpGet = getHttpGetObj(params, api, url);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        // The stored name always ends in .png whatever the reply holds; for example, imageId abc
        // gives abc.png.
        String fullFileName = String.format("%s.%s", imageId, "png");
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        String path = FileNameUtils.getBillImageFileName(tenantId, accountId, "cvp_tda_task_image", fullFileName);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            HttpEntity entity = httpResponse.getEntity();
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                InputStream content = entity.getContent();
                FileItem item = new FileItem(fullFileName, path, content);
                // The upload must finish inside the try, because the response, and with it the
                // content stream, is closed when the block exits.
                return imageFileService.upload(item);
            } else {
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s, Body: %s", SerializationUtils.toJsonString(httpResponse.getStatusLine()),
                        EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{}));
            }
        } catch (IOException e) {
            // The IOException is neither logged nor chained here, so only the generic message
            // reaches the caller.
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[]{}));
        }
    }


    /**
     * Returns the body as bytes on status 200 and throws otherwise, so a normal return always
     * carries the copied bytes.
     */
    public static byte[] httpGetImageUrl(String api, List<OcrParam> params) throws Exception {
        String url = OcrMCUtils.getOcrServiceIp() + api;
        HttpGet httpGet = getHttpGetObj(params, api, url);
        // Declared outside the try so the finally block can close the entity stream even when
        // copying fails.
        InputStream content = null;
        byte[] bytes = null;
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            HttpEntity entity = httpResponse.getEntity();
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                content = entity.getContent();
                bytes = StreamHandleUtils.copyStream(content);
            } else {
                // Unlike the other GET helpers, this message carries only the status line, not the
                // body.
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s", SerializationUtils.toJsonString(httpResponse.getStatusLine())), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{}));
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[]{}));
        } finally {
            StreamHandleUtils.closeResource(content);
        }
        return bytes;
    }

    /**
     * Saves the body through LocalTempFileCache.saveToLocalTempPathByAppendType under fileId and
     * returns that call's result. The save runs inside the try, before the response is closed.
     */
    public static String httpGetResponseFileAndUploadCosmic(String api, List<OcrParam> params, String fileId) throws Exception {
        String url = OcrMCUtils.getOcrServiceIp() + api;
        HttpGet httpGet = getHttpGetObj(params, api, url);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            HttpEntity entity = httpResponse.getEntity();
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                InputStream content = entity.getContent();
                return LocalTempFileCache.saveToLocalTempPathByAppendType(content, fileId);
            } else {
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s, Body: %s", SerializationUtils.toJsonString(httpResponse.getStatusLine()),
                        EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{}));
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[]{}));
        }
    }

    /**
     * Builds a signed GET for url. An empty or null list adds no query string; otherwise the first
     * pair starts with ? and later pairs with &.
     */
    private static HttpGet getHttpGetObj(List<OcrParam> params, String api, String url) throws Exception {
        StringBuilder paramBuilder = new StringBuilder();
        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    paramBuilder.append('?');
                } else {
                    paramBuilder.append('&');
                }
                // Writes the UTF-8 encoded value back into the caller's OcrParam; for example, a b
                // becomes a+b. Passing the same list again encodes it a second time: a+b becomes
                // a%2Bb. A null value throws NullPointerException.
                params.get(i).setValue(URLEncoder.encode(params.get(i).getValue().toString(), "UTF-8"));
                paramBuilder.append(params.get(i).getkParam()).append('=').append(params.get(i).getValue());
            }
        }
        // Headers are built after encoding, so the signature covers the same encoded values that
        // appear in the query string.
        Header[] headers = kdCloudPlatformHeader(method, api, params, traceId);
        HttpGet httpGet = new HttpGet();
        httpGet.setConfig(getTimeOutConfig());
        // Keys are appended unencoded, so a key with characters not allowed in a URI makes new URI
        // throw URISyntaxException.
        httpGet.setURI(new URI(url.concat(paramBuilder.toString())));
        httpGet.setHeaders(headers);
        return httpGet;
    }

    /**
     * get请求
     *
     * @param httpClient 请求客户端
     * @param api        请求地址
     * @param headers    请求头
     * @param params     固有参数
     * @return 返回请求字符串
     */
    public static String httpClientGet(CloseableHttpClient httpClient, String api, Header[] headers, List<OcrParam> params) throws Exception {
        // Sends a GET to base address + api with the caller's headers and returns the UTF-8 body
        // on status 200. Any other status throws with the status line and body in the message.
        String result = "";
        String url = OcrMCUtils.getOcrServiceIp() + api;
        StringBuilder requstUrl = new StringBuilder(url);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    requstUrl.append('?');
                } else {
                    requstUrl.append('&');
                }
                // Values go into the URL unencoded; a space or similar character makes new URI
                // throw URISyntaxException before any request is sent.
                requstUrl.append(params.get(i).getkParam()).append('=').append(params.get(i).getValue());
            }
        }
        HttpGet httpGet = new HttpGet();
        httpGet.setConfig(getTimeOutConfig());
        httpGet.setURI(new URI(requstUrl.toString()));
        httpGet.setHeaders(headers);
        logger.info(String.format("%s 接口,调用云平台算法接口 traceId: %s", url, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            // Reads the same status line again; it matches the statusLine variable above.
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                result = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            } else {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s", SerializationUtils.toJsonString(statusLine), EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{});
                logger.error(String.format("%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, RequestContext.get().getTraceId(), message));
                throw new KDBizException(message);
            }
        } catch (IOException e) {
            logger.error(String.format("%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, RequestContext.get().getTraceId(), e.getMessage()), e);
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[]{}));
        }
        // Reached only after a 200 reply; every failure path has already thrown.
        logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
        return result;
    }

    /**
     * Builds a multipart body with the stream as a file part named paramName and a file name of
     * the current epoch milliseconds plus .png. The stream is not read here but later, when the
     * entity is written by the POST, so it must stay open until then.
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn, String paramName, String ocrId) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        InputStreamBody inputStreamBody = new InputStreamBody(fileIn, new Date().getTime() + ".png");
        multipartEntityBuilder.addPart(paramName, inputStreamBody);
        // The ocrId text part is added only when ocrId is non-empty; the overload below passes
        // null, so its body holds just the file part.
        if (StringUtils.isNotEmpty(ocrId)) {
            multipartEntityBuilder.addPart("ocrId", new StringBody(ocrId, ContentType.create("text/plain", Consts.UTF_8)));
        }
        return multipartEntityBuilder.build();
    }

    public static HttpEntity getHttpFileEntity(InputStream fileIn, String paramName) {
        return getHttpFileEntity(fileIn, paramName, null);
    }

    /**
     * Public form of the POST that returns text. The caller supplies the client and headers, so
     * nothing is signed here. On a status other than 200 it throws with error code 30113, and an
     * IOException becomes the generic retry message.
     */
    public static String httpClientPostByHttpEntity(CloseableHttpClient httpClient, String api, HttpEntity httpEntity, Header[] headers) {
        String url = OcrMCUtils.getOcrServiceIp();
        HttpPost httpPost = new HttpPost(url + api);
        httpPost.setConfig(getTimeOutConfig());
        httpPost.setEntity(httpEntity);
        httpPost.setHeaders(headers);
        logger.info(String.format("%s%s 接口,调用云平台算法接口 traceId: %s", url, api, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            logger.info(String.format("%s%s 接口,POST 调用云平台算法识别返回信息: traceId: %s", url, api, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
                return EntityUtils.toString(entity, StandardCharsets.UTF_8);
            } else {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s", SerializationUtils.toJsonString(statusLine),
                        EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{});
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(), message));
                throw new KDBizException(new ErrorCode("30113", message));
            }
        } catch (IOException e) {
            logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误error信息：%s", url, api, RequestContext.get().getTraceId(), e.getMessage()), e);
            throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试", "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[]{}));
        }
    }

    /**
     * Builds a fresh config for each request with the 5000 ms connect timeout and the 600000 ms
     * read timeout. It sets no connection-request timeout, and because it replaces the client
     * default, the pool lease limit set above does not apply to these requests.
     */
    private static RequestConfig getTimeOutConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(default_connectionTimeout)
                .setSocketTimeout(default_readTimeout)
                .build();
    }

    private static Header[] kdCloudPlatformHeader(String method, String path, List<OcrParam> params, String traceId) throws Exception {
        // The signed path is the host's path prefix plus api (see getUri), while the request URL
        // is built separately from getOcrServiceIp() + api.
        path = getUri(path);
        // Only the configuration row with id 1 is used; if it is missing, no request can be signed
        // and the call fails at once.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cvp_service_auth_config", "id,clientid,publiccipher", new QFilter[]{
                new QFilter("id", "=", 1)});
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException("预置秘钥不存在，请部署元数据.");
        }
        String xApiClientID = dynamicObject.getString("clientid");
        String publicKeySecret = dynamicObject.getString("publiccipher");
        // The stored secret is decoded with CommonUtil.decodeString before it is used as the
        // signing key.
        String CLIENT_SECRET = CommonUtil.decodeString(publicKeySecret);
        String xApiAuthVersion = "2.0";
        // Timestamp in whole seconds; for example, 1700000000999 ms gives "1700000000".
        String xApiTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Nonce is a random UUID with the dashes removed, 32 hex characters, so each request gets
        // a different one.
        String xApiNonce = UUID.randomUUID().toString().replace("-", "");

        // A TreeMap keeps keys sorted, so X-Api-Nonce comes before X-Api-TimeStamp when
        // CommonUtil.sign walks them. The X-Api-SignHeaders value below lists them in the other
        // order.
        TreeMap<String, String> xApiSignHeaders = new TreeMap<String, String>() {{
            put("X-Api-Nonce", xApiNonce);
            put("X-Api-TimeStamp", xApiTimeStamp);
        }};
        // Parameters are sorted by key. A repeated key keeps its last value, and a null value is
        // signed as the text "null".
        TreeMap<String, String> paramMap = new TreeMap<>();
        if (params != null) {
            for (OcrParam ocrParam : params) {
                paramMap.put(ocrParam.getkParam(), String.valueOf(ocrParam.getValue()));
            }
        }
        // Encoding turns each CR LF pair into %0D%0A, which becomes %20; the header below decodes
        // it again and removes all spaces. Trace: "ab\r\ncd" becomes "ab%0D%0Acd", then "ab%20cd",
        // then "ab cd", then "abcd". Encode and decode otherwise undo each other, so the net
        // effect is the signature with its line breaks and spaces removed.
        String signature = URLEncoder.encode(CommonUtil.sign(method, path, paramMap, xApiSignHeaders, CLIENT_SECRET), "utf-8").replaceAll("%0D%0A", "%20");
        return new BasicHeader[]{
                new BasicHeader("X-Api-ClientID", xApiClientID),
                new BasicHeader("X-Api-Auth-Version", xApiAuthVersion),
                new BasicHeader("X-Api-TimeStamp", String.valueOf(xApiTimeStamp)),
                new BasicHeader("X-Api-Nonce", String.valueOf(xApiNonce)),
                new BasicHeader("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce"),
                new BasicHeader("X-Request-Id", traceId),
                new BasicHeader("X-Api-Signature", URLDecoder.decode(signature, "utf-8").replaceAll(" ", "")),
                new BasicHeader("accept", "*/*"),
                new BasicHeader("connection", "Keep-Alive")
        };
    }

    /**
     * Returns api unchanged when neither cvp.ocr.service.host nor the older algo.ocr.service.ip
     * property is set. Otherwise it puts the host's path part in front of api with exactly one
     * slash between them. For example, a host that reads h/ocr/ once its scheme is removed gives
     * the prefix /ocr, and api v1/x becomes /ocr/v1/x.
     */
    public static String getUri(final String api) {
        String host = System.getProperty("cvp.ocr.service.host");
        String hostOld = System.getProperty("algo.ocr.service.ip");
        host = StringUtils.isEmpty(host) ? hostOld : host;
        String newpath;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(host)) {
            String paths = "";
            String path = "";
            host = host.trim();
            // The check looks for https anywhere in the value, not only at its start. A host
            // containing neither https nor http leaves paths empty, so the result is just api with
            // a leading slash.
            if (host.contains("https")) {
                paths = host.replaceAll("https://", "");
            } else if (host.contains("http")) {
                paths = host.replaceAll("http://", "");
            }
            // 47 is the code of '/', so the prefix starts at the first slash after the host name.
            // Only one trailing slash is then removed.
            int index = paths.indexOf(47);
            if (index > -1) {
                path = paths.substring(index);
                if (path.endsWith("/")) {
                    path = path.substring(0, path.lastIndexOf(47));
                }
            }
            StringBuilder newpathBuilder = new StringBuilder(path);
            // An api that already starts with '/' is appended as it is, so the slash is not
            // doubled.
            if (api.startsWith("/")) {
                newpathBuilder.append(api);
            } else {
                newpathBuilder.append('/').append(api);
            }
            newpath = newpathBuilder.toString();
        } else {
            return api;
        }
        return newpath;
    }

}
