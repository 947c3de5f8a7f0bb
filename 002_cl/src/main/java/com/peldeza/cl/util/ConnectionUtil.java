package com.peldeza.cl.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * This is a common class that will get a url (either POST or GET) and return string based on the configured media type.
 * 
 * 
 */
public class ConnectionUtil {
      
    
    /**
     * Milliseconds, used for both the connect and the read timeout: 15000 ms is 15 s.
     */
    private static int FIFTEEN_SECONDS = 15000;
    
    
    private ConnectionUtil()
    {
        
    }
    
    /**
     * It created HTTP Get method to make Restful call
     * 
     * @param url
     * @param authString
     * @return
     */
    public static ResponseEntity<String> callGetURL(String url, String authString)
    {
        return callHttpService(url,authString,HttpMethod.GET,null);
    }
    
    /**
     * It created HTTP Get method to make Restful call
     * 
     * @param url
     * @param authString
     * @return
     */
    public static ResponseEntity<String> callGetURL(String url,String authString,String mediaType)
    {
        return callHttpService(url,authString,HttpMethod.GET,mediaType);
    }
    
    
    
    /**
     * It creates HTTP POST method to make network call with defaul Media type.
     * 
     * @param url
     * @param authString
     * @return
     */
    public static ResponseEntity<String> callPostURL(String url, String authString)
    {
        return callHttpService(url,authString,HttpMethod.POST,null);
    }
    /**
     * It creates HTTP POST method to make network call
     * 
     * @param url
     * @param authString
     * @return
     */
    public static ResponseEntity<String> callPostURL(String url, String authString,String mediaType)
    {
        return callHttpService(url,authString,HttpMethod.POST,mediaType);
    }
    
    
    
    /**
     * It does actual work of creating HTTP method and set the response to string and it return the information back to the caller
     * 
     * @param url
     * @param authString
     * @param httpMethod
     * @param mediaType
     * @return
     */
    private static ResponseEntity<String> callHttpService(String url, String authString, HttpMethod httpMethod,String mediaType)
    {
        // A new client is built per call, so no connections are reused between calls.
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        
        httpRequestFactory.setConnectTimeout(FIFTEEN_SECONDS);
        httpRequestFactory.setReadTimeout(FIFTEEN_SECONDS);
        
        RestTemplate restTemplate = new RestTemplate(httpRequestFactory);
       
        HttpHeaders headers = new HttpHeaders();
        
        if(StringUtils.isNotBlank(authString))
        {
            // Basic scheme: authString is sent as Base64 of its bytes, for example "a:b" becomes
            // "YTpi". The platform charset decides how non-ASCII characters are encoded.
            String authStringEnc = new String(Base64.encodeBase64(authString.getBytes()));
            headers.add("Authorization", "Basic " + authStringEnc);
        }
        // A blank media type falls back to JSON for the Accept header.
        if(StringUtils.isBlank(mediaType))
        {
            mediaType = "application/json";
        }
        
        headers.add("accept", mediaType);
        
        // The request carries headers only, with no body, even for POST.
        HttpEntity<String> request = new HttpEntity<String>(headers);

        try {
            // With RestTemplate's default error handler, 4xx and 5xx responses throw instead of
            // returning, and the finally block still closes the client.
            return  restTemplate.exchange(url, httpMethod, request, String.class);
        } finally {
            // the response is read: close the client made for this call, and its connection pool
            try {
                httpRequestFactory.destroy();
            } catch (Exception e) {
                // nothing is left to do with a client that fails to close
            }
        }
        
       
    }
}
