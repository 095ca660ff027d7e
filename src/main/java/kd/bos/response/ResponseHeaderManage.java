package kd.bos.response;

import java.util.Map;

public class ResponseHeaderManage {

    /**
     * Returns the live map, creating the holder if absent, so changes to it change this request's
     * headers.
     */
    public static Map<String, String> getHeaders() {
        return ResponseHeader.get().headers;
    }
}
