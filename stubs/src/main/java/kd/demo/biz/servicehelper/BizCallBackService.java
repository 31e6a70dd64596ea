// Stand-in for a business app (cloud demo, app biz) that has CVP call it back when a task ends: the callback info
// {bizCloudId "demo", bizAppId "biz", bizCallBackService "BizCallBackService", bizCallBackMethod "receive"} makes
// CommonUtil.recallService call receive(result JSON). It keeps what it got (RECEIVED) and prints a line to stdout, so the
// launcher's output shows the callback: the result's length and its data's taskId, status and progress if it has them,
// else its first 300 characters.
package kd.demo.biz.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class BizCallBackService {
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public void receive(String result) {
        RECEIVED.add(result);
        Object json = result != null && result.trim().startsWith("{") ? JSON.parse(result) : null;
        JSONObject data = json instanceof JSONObject ? ((JSONObject) json).getJSONObject("data") : null;
        String shown = data != null && data.containsKey("taskId") ? String.format("taskId=%s，status=%s，progress=%s",
                data.get("taskId"), data.get("status"), data.get("progress"))
                : result == null || result.length() <= 300 ? result : result.substring(0, 300) + "…";
        System.out.println("[demo/biz 回调] BizCallBackService.receive 收到（" + (result == null ? 0 : result.length()) + "字符）：" + shown);
    }
}
