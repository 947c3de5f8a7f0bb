/*
 * Sends one HTTP GET, POST or DELETE request with Commons HttpClient and returns the response body
 * as a string. Callers set the url, method, media type, credentials and body on APIHelperBuilder,
 * call build, then call getResponseFromAPI. That method picks the request object, adds an
 * Authorization header and an Accept header, and hands it to executeMethod, which runs it with
 * fixed timeouts. Any status other than 200 is logged and thrown as an Exception, and the
 * connection is released in every case.
 */
package com.peldeza.cl.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public class APIHelper {

    private static final Logger log = Logger.getLogger(APIHelper.class);
    private String url;
    private HttpMethod method;
    private String type;
    private String username;
    private String password;
    private String token;
    private String body;

    /**
     * Copies each builder field, so later calls on the builder do not change an instance that is
     * already built.
     */
    private APIHelper(APIHelperBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.type = builder.type;
        this.username = builder.username;
        this.password = builder.password;
        this.token = builder.token;
        this.body = builder.body;
    }

    /**
     * An empty or null url ends in an IllegalArgumentException before any connection is made.
     */
    public String getResponseFromAPI() throws Exception {
        String response = null;

        if (StringUtils.isNotEmpty(this.url)) {
            HttpMethodBase httpMethod;
            // The builder only ever sets GET, POST or DELETE, with GET as its default.
            switch (method) {
            case GET:
                httpMethod = new GetMethod(this.url);
                break;
            case POST:
                httpMethod = new PostMethod(this.url);
                // Only POST carries a body; the media type doubles as its content type, and the
                // body is encoded as UTF-8. A POST with an empty body goes out with no request
                // entity.
                if (StringUtils.isNotEmpty(this.body)) {
                    StringRequestEntity requestEntity = new StringRequestEntity(this.body, this.type, "UTF-8");
                    ((PostMethod) httpMethod).setRequestEntity(requestEntity);
                }
                break;
            case DELETE:
                httpMethod = new DeleteMethod(this.url);
                break;
            default:
                httpMethod = new GetMethod(this.url);
            }

            // A non-empty token wins. Basic credentials are used only when there is no token and
            // both username and password are non-empty; for example "u" and "p" give "Basic " plus
            // the Base64 of "u:p".
            if (StringUtils.isNotEmpty(token)) {
                // add AuthToken in header
                httpMethod.setRequestHeader("Authorization", "Bearer " + this.token);
            } else if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                // add basic auth in header
                String authorization = "Basic "
                        + Base64.encodeBase64String((this.username + ":" + this.password)
                                .getBytes());
                httpMethod.setRequestHeader("Authorization", authorization);
            }

            // Accept is JSON unless the builder was switched to XML.
            httpMethod.setRequestHeader("Accept", this.type);

            response = executeMethod(httpMethod);

        } else {
            log.error("Error - Url is empty!");
            throw new IllegalArgumentException("Error - Url is empty!");
        }

        return response;
    }

    /**
     * A new client is made for each call; both timeouts are in milliseconds, 15 s to connect and
     * 30 s to read.
     */
    private String executeMethod(HttpMethodBase httpMethod) throws Exception {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(15000);
        client.getHttpConnectionManager().getParams().setSoTimeout(30000);

        String response = null;
        try {
            int status = client.executeMethod(httpMethod);

            // Only exactly 200 counts as success; 201 or 204, for example, go down the error path.
            if (status == 200) {
                response = httpMethod.getResponseBodyAsString();
            } else {
                // Uses Spring's reason phrase when the code is known, otherwise the server's
                // status text; for example 404 gives "Status is 404: Not Found".
                HttpStatus httpStatus = HttpStatus.resolve(status);
                String errorMsg = "Status is " + status + ": "
                        + (httpStatus != null ? httpStatus.getReasonPhrase() : httpMethod.getStatusText());

                log.error(errorMsg);
                throw new Exception(errorMsg);
            }
        } finally {
            // Runs whether the call succeeded, returned a bad status or threw.
            httpMethod.releaseConnection();
        }

        return response;
    }

    /**
     * The url is given to the constructor; the method defaults to GET and the type to JSON until a
     * setter changes them.
     */
    public static class APIHelperBuilder {
        private String url;
        private HttpMethod method = HttpMethod.GET;
        private String type = MediaType.APPLICATION_JSON_VALUE;
        private String username;
        private String password;
        private String token;
        private String body;

        public APIHelperBuilder(String url) {
            this.url = url;
        }

        /**
         * Matching is exact and case-sensitive: "POST" and "DELETE" pick those methods, while any
         * other string, "post" or "PUT" included, falls back to GET. A null argument throws
         * NullPointerException.
         */
        public APIHelperBuilder setMethod(String method) {
            if (method.equals(HttpMethod.POST.toString())) {
                setPostMethod();
            } else if (method.equals(HttpMethod.DELETE.toString())) {
                setDeleteMethod();
            } else {
                setGetMethod();
            }

            return this;
        }

        public APIHelperBuilder setGetMethod() {
            this.method = HttpMethod.GET;
            return this;
        }

        public APIHelperBuilder setPostMethod() {
            this.method = HttpMethod.POST;
            return this;
        }

        public APIHelperBuilder setDeleteMethod() {
            this.method = HttpMethod.DELETE;
            return this;
        }

        /**
         * Only exactly "application/xml" selects XML; every other string selects JSON, and null
         * throws NullPointerException.
         */
        public APIHelperBuilder setType(String type) {
            if (type.equals(MediaType.APPLICATION_XML_VALUE)) {
                setXMLType();
            } else {
                setJSONType();
            }
            return this;
        }

        public APIHelperBuilder setJSONType() {
            this.type = MediaType.APPLICATION_JSON_VALUE;
            return this;
        }

        public APIHelperBuilder setXMLType() {
            this.type = MediaType.APPLICATION_XML_VALUE;
            return this;
        }

        public APIHelperBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public APIHelperBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public APIHelperBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public APIHelperBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public APIHelper build() {
            return new APIHelper(this);
        }
    }
}
