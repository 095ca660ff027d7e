/*
 * Keeps the current request's response headers in ThreadTruck, creating them on first use. Because
 * ThreadTruck is cleared at each request start, headers never reach the next request.
 */
package kd.bos.response;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.thread.ThreadTruck;

// 本次请求的响应头，存于 ThreadTruck
public class ResponseHeader {

    /**
     * Package-private so that ResponseHeaderManage can read it; LinkedHashMap keeps headers in
     * insertion order.
     */
    final Map<String, String> headers = new LinkedHashMap<>();

    public static ResponseHeader get() {
        ResponseHeader header = (ResponseHeader) ThreadTruck.get(ResponseHeader.class.getName());
        if (header == null) {
            header = new ResponseHeader();
            ThreadTruck.put(ResponseHeader.class.getName(), header);
        }
        return header;
    }

    /**
     * Marks the response as failed. A second call overwrites the code rather than adding another
     * header.
     */
    public void error(ErrorCode errorCode) {
        headers.put("Cosmic-Status", "0");
        headers.put("Cosmic-ErrorCode", errorCode.getCode());
    }
}
