package kd.bos.mservice.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParsingUrlUtil {

    /**
     * Returns a one-element list holding the last path segment without its final extension, so
     * /kapi/v3/demo/hello.do gives hello. A segment whose only dot comes first, such as .do, is
     * kept whole.
     */
    public static List<String> parseBatchInvokeAction(String uri, Map<String, String[]> params) {
        String action = uri.substring(uri.lastIndexOf('/') + 1);
        int pos = action.lastIndexOf('.');
        List<String> actions = new ArrayList<>();
        actions.add(pos > 0 ? action.substring(0, pos) : action);
        return actions;
    }
}
