package cz.jalnenia.calllog;

import java.util.List;
import java.util.Map;

/**
 * Receives the call log rows read by {@link CallLogManager}, one column name to value map a row.
 */
public interface CallLogCallback {

    void onSuccess(List<Map<String, String>> callDataList);

    void onError(Exception error);
}
