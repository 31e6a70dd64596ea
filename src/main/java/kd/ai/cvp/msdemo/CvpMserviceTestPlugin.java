/*
 * Drives a test form for CVP microservices. The user picks a service code of the form
 * "Interface#method", fills in the inputs that code needs and presses btnok. propertyChanged shows
 * and hides input fields to match the chosen code. The click runs callCVPmservice, which reads the
 * form, builds a parameter map, and either dispatches the call at once or hands the map to
 * getTempFileAndReqMservice, which reads uploaded files from the page cache and makes one call per
 * file. Every response goes into one list that is written as JSON into the result field, and
 * task-creating services also store the returned task id in the taskid field for the later query
 * services.
 */
package kd.ai.cvp.msdemo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin that also listens for uploads on the attachment panel; all working state lives in
 * the form model and the page cache, none in instance fields.
 */
public class CvpMserviceTestPlugin extends AbstractFormPlugin implements UploadListener {


    private static final Log logger = LogFactory.getLog(CvpMserviceTestPlugin.class);

    //界面关键字段
    private static final String KEY_INTERFACE = "interface_service";    //接口方法

    /**
     * Same key string as KEY_ATTACHMENTFIELD; this one finds the panel to listen on, the other
     * drives visibility and the page-cache lookup, so renaming only one would split them.
     */
    private static final String ATTACHMENT = "attachmentfield";  //附件上传字段

    /**
     * Used both as a form field key and as a key in the parameter map that
     * getTempFileAndReqMservice reads back; CLOUDID and APPID below are used the same way.
     */
    private static final String BUSINESSOBJECT = "businessobject"; //业务对象

    /**
     * Its value is the first argument of each invokeBizService call, with the app id as the
     * second.
     */
    private static final String CLOUDID = "cloudid"; //云id

    private static final String APPID = "appid"; //应用id


    //接口关键字段
    private static final String CLASSIFY = "classify";  //单据分类 key
    /**
     * Basedata field; only its primary key is sent on, under the map key "classifyId".
     */
    private static final String KEY_CLASSIFY = "classify";  //单据分类 key

    /**
     * Basedata field for the custom template; its number is sent when the preset checkbox is not
     * ticked, and it is the only input of getFiledInfoByNumber.
     */
    private static final String KEY_TEMPLATENUMBER = "templatenumber";  //自定义模版编码 key

    /**
     * Free-text field whose name is also the map key; only trimmed, non-blank text is passed on,
     * and it reaches the service as "bankAccounts" inside bizParam.
     */
    private static final String KEY_BANKACCOUNTS = "bankaccounts";  //银行账户 key
    private static final String KEY_ACCOUNTNAMES = "accountnames";  //账户名称 key

    /**
     * Main upload panel; each entry in it gets its own service call.
     */
    private static final String KEY_ATTACHMENTFIELD = "attachmentfield";  //附件字段key
    /**
     * Second upload panel, read only for the two document-difference services, where its entry i
     * is paired with entry i of the main panel.
     */
    private static final String KEY_ATTACHMENTFIELD_2 = "attachmentpanelap";  //第二个附件字段key

    /**
     * Sent as the template number in place of KEY_TEMPLATENUMBER when the preset checkbox is
     * ticked.
     */
    private static final String KEY_GENERALTABLEPRESET = "generaltablepreset";  //预置模版编码，文档版式识别服务时使用

    /**
     * Cleared whenever the chosen service changes and filled with the JSON of all responses after
     * a call.
     */
    private static final String KEY_RESULTAP = "resultap";  //服务返回结果展示

    //抽取文档变量位置 服务，调用接口所需参数
    private static final String KEY_EXTRACT_VARIABLE_SITE = "exparam";
    /**
     * Text actually sent to extractVariablesSite; KEY_EXTRACT_VARIABLE_SITE only controls
     * visibility.
     */
    private static final String KEY_EXTRACT_VARIABLE_SITE_TAG = "exparam_tag";

    //业务比对 服务，调用接口所需参数
    private static final String KEY_TIE_PLAN = "multieplan";

    //业务差异 服务，调用接口所需参数
    private static final String KEY_TDA_PLAN = "tdaplannumber";

    /**
     * Container shown for both agent-flow services; of the four keys below, the OCR call shows
     * only template id and type, while the tree call shows all four.
     */
    private static final String KEY_AGENT_FLOW_FLEX = "flexpanelap3";  //代理流转服务 key
    private static final String KEY_AGENT_FLOW_TEMPLATEID = "templateid";  //代理流转服务 key
    private static final String KEY_AGENT_FLOW_TEMPLATETYPE = "templatetype";  //代理流转服务 key
    /**
     * Basedata field whose number is sent as the form id to the tree service, or "" when it is not
     * set.
     */
    private static final String KEY_AGENT_FLOW_BIZ_OBJ = "bizobj";  //代理流转服务 key
    /**
     * Sent to the tree service through toString, so it must hold a value.
     */
    private static final String KEY_AGENT_FLOW_MAPID = "mapid";  //代理流转服务 key

    //合同红线条款变更 服务，调用接口所需参数
    private static final String KEY_RED_STR = "redstr";
    /**
     * Text sent as "redStr"; an empty value stops the call with a KDBizException, while
     * KEY_RED_STR only toggles visibility.
     */
    private static final String FIELD_RED_STR_TAG = "redstr_tag";

    /**
     * Page list text passed unchanged to both tie-task services.
     */
    private static final String KEY_PAGE_LIST_STR = "pagestr";

    /**
     * Bill id; required for createTieTask, passed as is (possibly empty) for createTdaTask.
     */
    private static final String KEY_BILL_ID = "billid";

    /**
     * Property read from basedata objects to get their code.
     */
    private static final String NUMBER = "number";

    private static final String BILLID = "billId";
    /**
     * Filled from a task-creation response and read by the three query services, so a create
     * followed by a query needs no manual copy of the id.
     */
    private static final String TASKID = "taskid";

    //调用服务编码
    private static final String VALUE_TIEFIELDS="OcrService#getAllTieFields";
    /**
     * Service codes compared with the selected value; the part before '#' is the interface name
     * and the part after it is the method name, e.g. "OcrService#getAllTieFields" splits into
     * "OcrService" and "getAllTieFields".
     */
    private static final String VALUE_EXTRACTVARIABLESSITE="OcrService#extractVariablesSite";
    /**
     * Same string as VALUE_GET_RED_CLAUSE_CHANGE; callCVPmservice matches this one while
     * propertyChanged and the file loop match the other, so the two must stay equal.
     */
    private static final String VALUE_RED_CLAUSE_CHANGE = "OcrService#getContractRedClauseAlter";
    private static final String VALUE_TIE_CREATE_TASK = "OcrService#createTieTask";

    /**
     * Like createTieTask, but sends plan info and callback JSON instead of a business object and
     * bill id.
     */
    private static final String VALUE_TIE_CREATE_TASK_WITH_PLANINFO = "OcrService#createTieTaskV2";
    /**
     * One of three query codes that callCVPmservice handles together, each sending only the task
     * id.
     */
    private static final String VALUE_TIE_QUERY_TASK = "OcrService#queryTieTaskResult";

    private static final String VALUE_TDA_CREATE_TASK = "OcrService#createTdaTask";
    /**
     * Lives on a different interface, so its split gives another interface name than the
     * OcrService codes.
     */
    private static final String VALUE_QUICK_TDA_TASK = "OcrQuickDocDiffService#quickDocDiff";

    private static final String VALUE_TDA_QUERY_TASK = "OcrService#queryTdaTaskResult";

    private static final String VALUE_COMPLEX_EXTRACT_CREATE_TASK = "OcrService#complexDocExtract";
    private static final String VALUE_COMPLEXT_EXTRACT_TASK_QUERY = "OcrService#queryComplexDocExtractInfo";

    /**
     * Classification call; the only branch that sets storage type "att" and deletes its stored
     * copy after the call.
     */
    private static final String VALUE_CLASSIFY = "OcrClassifierService#singleClassify";  //单据分类 service

    private static final String VALUE_AGENT_FLOW_OCR = "AgentFlowService#getBizObjList";  //代理流转OCR接口

    private static final String VALUE_AGENT_FLOW_TREE = "AgentFlowService#getTemplateAndMappingFields";  //代理流转模板及映射字段接口

    private static final String VALUE_OCR_WITH_URL = "OcrService#distinguishOcrByUrl";  //通用自定义模版服务 service

    /**
     * Sends the file inline as a base64 data URI instead of a storage path.
     */
    private static final String VALUE_OCRIMAGE = "OcrService#distinguishOcrImageWithParam";  //通用版式识别服务 service

    /**
     * Matched in callCVPmservice by an equal string literal and called with no arguments.
     */
    private static final String VALUE_CHECKELICENSE = "OcrService#checkCVPLicense";  //许可校验服务 service

    /**
     * Dispatched through invokeBOSService to the "ais" app rather than by cloud id and app id.
     */
    private static final String VALUE_VALID_AIS_USABLE = "AisEntityService#validAisUsable";  //检测AIS服务是否注册

    private static final String VALUE_GET_RED_CLAUSE_CHANGE = "OcrService#getContractRedClauseAlter";



    //预置模板编码字段
    private static final String KEY_VALUE_CHECKBOX = "checkboxfield";  //是否使用预置模板编码


    /**
     * Hooks the upload listener onto the attachment panel when the form has one and routes btnok
     * clicks to click(); btnok is fetched without a null check, so the form must contain that
     * button.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        AttachmentPanel attachmentEdit = this.getView().getControl(ATTACHMENT);
        if (attachmentEdit != null) {
            attachmentEdit.addUploadListener(this);
        }

        Button btnok = this.getView().getControl("btnok");
        btnok.addClickListener(this);
    }


    /**
     * Only btnok starts a call; other controls go only to the base handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        if ("btnok".equals(key)) {
            callCVPmservice(view);
        }
    }


    /**
     * Starting layout: among the managed inputs only the custom template field is shown; keys in
     * neither list keep their designed visibility until a service is chosen.
     */
    @Override
    public void afterCreateNewData(EventObject e){

        IFormView view = this.getView();
        boolean nonVisibleFlag = false;
        boolean visibleFlag = true;
        view.setVisible(visibleFlag, new String[]{KEY_TEMPLATENUMBER});
        view.setVisible(nonVisibleFlag, new String[]{KEY_CLASSIFY, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2,
                KEY_GENERALTABLEPRESET, KEY_VALUE_CHECKBOX, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_AGENT_FLOW_FLEX});
    }

    /**
     * Reacts to two fields: a new service code clears the result and switches input visibility,
     * and the preset checkbox swaps between the two template fields. Errors are caught here and
     * shown as a tip, so a failed toggle leaves the form usable.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        try {
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                // A null new value becomes "", so the switch below falls to default; switching on
                // a null String would throw.
                String newValueStr = "";
                if(newValue != null){
                    newValueStr=newValue.toString();
                }
                // Current service code, needed by the checkbox branch; it is null before any
                // service is chosen, and the toString there then throws, which the generic catch
                // reports as a tip.
                Object value = model.getValue(KEY_INTERFACE);
                boolean visibleFlag = true;
                boolean nonVisibleFlag = false;
                if (KEY_INTERFACE.equals(key)) {
                    // Old output belongs to another service, so it is cleared before the layout
                    // changes.
                    model.setValue(KEY_RESULTAP,"");
                    // Each case shows the inputs its call reads and hides the rest; a field named
                    // in neither list keeps its current state, e.g. "callback" shown for
                    // createTieTaskV2 stays shown after switching to checkCVPLicense.
                    switch (newValueStr) {
                        case VALUE_CLASSIFY:
                            view.setVisible(visibleFlag, new String[]{KEY_CLASSIFY, KEY_ATTACHMENTFIELD});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,
                                    KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_AGENT_FLOW_OCR:
                            view.setVisible(visibleFlag, new String[]{KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_TEMPLATEID,KEY_AGENT_FLOW_TEMPLATETYPE});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_CLASSIFY,KEY_GENERALTABLEPRESET,KEY_VALUE_CHECKBOX,KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,
                                  KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_MAPID,KEY_AGENT_FLOW_BIZ_OBJ});
                            break;
                        case VALUE_AGENT_FLOW_TREE:
                            view.setVisible(visibleFlag, new String[]{KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_TEMPLATEID,KEY_AGENT_FLOW_TEMPLATETYPE,KEY_AGENT_FLOW_MAPID,KEY_AGENT_FLOW_BIZ_OBJ});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_CLASSIFY,KEY_GENERALTABLEPRESET,KEY_VALUE_CHECKBOX,KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,
                                KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID,KEY_TDA_PLAN});
                            break;

                        case VALUE_OCR_WITH_URL:
                            view.setVisible(visibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_VALUE_CHECKBOX, KEY_ATTACHMENTFIELD});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_CLASSIFY, KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,
                                    KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_TEMPLATEID,KEY_AGENT_FLOW_TEMPLATETYPE});
                            break;
                        // Template field lookup needs only the template number, no file.
                        case "OcrTemplateFiledsService#getFiledInfoByNumber":
                            view.setVisible(visibleFlag, new String[]{KEY_TEMPLATENUMBER});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_CLASSIFY, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,
                                    KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_OCRIMAGE:
                            view.setVisible(visibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_VALUE_CHECKBOX, KEY_ATTACHMENTFIELD});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_CLASSIFY, KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,
                            KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        // License check takes no input, so nothing is shown.
                        case VALUE_CHECKELICENSE:
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,
                                    KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_VALID_AIS_USABLE:
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_CLASSIFY, KEY_GENERALTABLEPRESET, KEY_VALUE_CHECKBOX, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,
                                    KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_TIEFIELDS:
                            view.setVisible(visibleFlag, new String[]{KEY_TIE_PLAN});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_VALUE_CHECKBOX, KEY_CLASSIFY, KEY_GENERALTABLEPRESET, KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,
                                    KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_EXTRACTVARIABLESSITE:
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_VALUE_CHECKBOX, KEY_CLASSIFY, KEY_GENERALTABLEPRESET, KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,
                                    KEY_TIE_PLAN,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            view.setVisible(visibleFlag, new String[]{KEY_EXTRACT_VARIABLE_SITE});
                            break;
                        case VALUE_GET_RED_CLAUSE_CHANGE:
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD, KEY_RED_STR});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,  KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,
                                    KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_TIE_CREATE_TASK:
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD,KEY_TIE_PLAN,KEY_PAGE_LIST_STR,KEY_BILL_ID});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR
                                    ,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_TDA_CREATE_TASK:
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,KEY_TDA_PLAN,KEY_BILL_ID});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_VALUE_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,KEY_EXTRACT_VARIABLE_SITE,KEY_TIE_PLAN,KEY_PAGE_LIST_STR
                                    ,KEY_RED_STR,KEY_AGENT_FLOW_FLEX});
                            break;
                        case VALUE_QUICK_TDA_TASK:
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_VALUE_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,KEY_EXTRACT_VARIABLE_SITE,KEY_TIE_PLAN,KEY_PAGE_LIST_STR
                                    ,KEY_RED_STR,KEY_TDA_PLAN,KEY_BILL_ID,KEY_AGENT_FLOW_FLEX});
                            break;

                        case VALUE_COMPLEX_EXTRACT_CREATE_TASK:
                            // "biztaskid" and "callback" are toggled by literal key and feed the
                            // complex-extract call.
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD,"biztaskid","callback"});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR
                            ,KEY_AGENT_FLOW_FLEX});
                            break;

                        case VALUE_TIE_CREATE_TASK_WITH_PLANINFO:
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD,KEY_TIE_PLAN,KEY_PAGE_LIST_STR,"callback"});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_VALUE_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR
                                    ,KEY_BILL_ID,"promptwords","biztaskid","useattachpath","extracttable","extractimageindoc","tableouttype","docwithsiteandpage","bankaccounts","accountnames",KEY_AGENT_FLOW_FLEX});
                            break;

                        // Query codes and any other value leave visibility unchanged.
                        default:
                    }
                } else if (KEY_VALUE_CHECKBOX.equals(key)) {
                    // The checkbox applies only to VALUE_OCRIMAGE; ticking shows the preset code
                    // and hides the custom template, unticking does the reverse.
                    if(value.toString().equals(VALUE_OCRIMAGE)){
                        if(newValue != null && newValue.equals(true)){
                            view.setVisible(visibleFlag, new String[]{KEY_ATTACHMENTFIELD,KEY_GENERALTABLEPRESET});
                            view.setVisible(nonVisibleFlag, new String[]{KEY_TEMPLATENUMBER});
                        }else{
                            view.setVisible(visibleFlag, new String[]{KEY_TEMPLATENUMBER});
                            view.setVisible(nonVisibleFlag,new String[]{KEY_GENERALTABLEPRESET});
                        }
                    }else{
                        // For any other service the tick is refused: a tip is shown, the box is
                        // set back to false, and the form is marked unchanged so the reset itself
                        // does not count as an edit.
                        view.showTipNotification("仅支持注册服务为：“自定义模板+预置模板微服务测试”时使用。");
                        model.setValue(KEY_VALUE_CHECKBOX, false);
                        model.setDataChanged(false);
                    }
                }
            }
        } catch (KDBizException kde) {
            logger.error("业务异常，微服务测试异常。", kde);
            getView().showTipNotification(StringUtils.isEmpty(kde.getMessage()) ? "微服务测试异常，请联系管理员处理。" : kde.getMessage());
        } catch (Exception ex) {
            logger.error("系统异常。", ex);
            getView().showTipNotification("微服务测试异常，请联系系统管理员处理。");
        }
    }

    /**
     * Runs the chosen service. Direct codes are called here with positional arguments; file-based
     * codes put their inputs in the map and call getTempFileAndReqMservice, which appends to the
     * same resultList. Validation failures return early and leave the result field as it was;
     * thrown errors are logged and shown as tips.
     */
    private void callCVPmservice(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject entity = model.getDataEntity();

        String businessobject = entity.getString(BUSINESSOBJECT);
        String cloudid = entity.getString(CLOUDID);
        String appid = entity.getString(APPID);
        //CVP注册服务信息
        String interfaceMethod = entity.getString(KEY_INTERFACE);
        // A code without '#' cannot be split into interface and method, so the call stops here.
        if (StringUtils.isEmpty(interfaceMethod) || !interfaceMethod.contains("#")) {
            view.showTipNotification("请选择接口服务。");
            return;
        }
        String[] s = interfaceMethod.split("#");
        String interfaceName = s[0];
        String methodName = s[1];

        try {
            // These five keys are always put, so getTempFileAndReqMservice always finds cloud,
            // app, interface, method and business object in the map.
            Map<String, Object> map = new HashMap<>(16);
            map.put(CLOUDID,cloudid);
            map.put(APPID,appid);
            map.put("interfaceName",interfaceName);
            map.put("methodName",methodName);
            map.put(BUSINESSOBJECT,businessobject);

            //CVP智能识别结果
            Object resultObj = null;
            // Collects one entry per call; a file-based service with three uploaded files adds
            // three entries.
            List<Object> resultList = new ArrayList<>(16);

            String templatenumber = "";
            // Cases differ in which fields they read and how they pass them; the ones that call
            // getTempFileAndReqMservice need an uploaded file.
            switch (interfaceMethod){
                case "OcrService#checkCVPLicense":
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{});
                    resultList.add(resultObj);
                    break;
                case VALUE_AGENT_FLOW_OCR:
                    Object templateId = model.getValue(KEY_AGENT_FLOW_TEMPLATEID);
                    Object templateType = model.getValue(KEY_AGENT_FLOW_TEMPLATETYPE);
                    // An empty extra-parameter map is passed as the third argument.
                    Map<String,String> param = new HashMap<>();
                    Object result = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{templateId,templateType,param});
                    resultList.add(result);
                    break;
                case VALUE_AGENT_FLOW_TREE:
                    Object templateId2 = model.getValue(KEY_AGENT_FLOW_TEMPLATEID);
                    Object templateType2 = model.getValue(KEY_AGENT_FLOW_TEMPLATETYPE);
                    Object biz = model.getValue(KEY_AGENT_FLOW_BIZ_OBJ);
                    Object mapId = model.getValue(KEY_AGENT_FLOW_MAPID);
                    String bizFormId = "";
                    // The business object is a basedata reference; its number is the form id sent,
                    // or "" when unset.
                    if(biz instanceof DynamicObject){
                        bizFormId = ((DynamicObject) biz).getString("number");
                    }
                    // mapid is passed as text; an empty mapid makes toString throw, which the
                    // generic catch reports.
                    Object result2 = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{templateId2,templateType2,bizFormId,mapId.toString()});
                    resultList.add(result2);
                    break;

                case VALUE_OCR_WITH_URL:
                    //勾选时使用预置模板编码，否则使用自定义模版编码
                    Object value = model.getValue(KEY_VALUE_CHECKBOX);
                    if (value.equals(true)) {
                        templatenumber = String.valueOf(model.getValue(KEY_GENERALTABLEPRESET));
                    } else {
                        templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    }

                    map.put("templatenumber",templatenumber);
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;

                case VALUE_OCRIMAGE:
                    //勾选时使用预置模板编码，否则使用自定义模版编码
                    Object value2 = model.getValue(KEY_VALUE_CHECKBOX);
                    if (value2.equals(true)) {
                        templatenumber = String.valueOf(model.getValue(KEY_GENERALTABLEPRESET));
                    } else {
                        templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    }

                    map.put("templatenumber",templatenumber);

                    // Only trimmed, non-blank values are put in the map, so the helper sends a key
                    // only when the user filled it, e.g. "  A，B " becomes "A，B" here and "A,B" in
                    // the helper.
                    Object bankAccounts = model.getValue(KEY_BANKACCOUNTS);
                    String bankAccStr = "";
                    if (bankAccounts != null && StringUtils.isNotEmpty(bankAccounts.toString().trim())) {
                        bankAccStr = bankAccounts.toString().trim();
                        map.put(KEY_BANKACCOUNTS,bankAccStr);
                    }

                    Object accountNames = model.getValue(KEY_ACCOUNTNAMES);
                    String accNameStr = "";
                    if (accountNames != null && StringUtils.isNotEmpty(accountNames.toString().trim())) {
                        accNameStr = accountNames.toString().trim();
                        map.put(KEY_ACCOUNTNAMES, accNameStr);
                    }
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);

                    break;

                case "OcrTemplateFiledsService#getFiledInfoByNumber":

                    //自定义模版方式
                    templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{businessobject,templatenumber});
                    resultList.add(resultObj);
                    break;

                case VALUE_CLASSIFY:
                    // The helper reads this primary key back with Long.parseLong, so it must be
                    // numeric.
                    map.put("classifyId",entity.getDynamicObject(KEY_CLASSIFY).getPkValue());
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;

                case VALUE_VALID_AIS_USABLE:
                    // Runs against the "ais" app with no arguments.
                    resultObj = DispatchServiceHelper.invokeBOSService("ais",interfaceName ,methodName,new Object[]{});
                    resultList.add(resultObj);
                    break;

                case VALUE_TIEFIELDS:
                    // Each row of the multi-select holds the plan under "fbasedataid"; the numbers
                    // are joined with commas, e.g. plans P1 and P2 give "P1,P2", and no plans give
                    // "".
                    DynamicObjectCollection plans = entity.getDynamicObjectCollection(KEY_TIE_PLAN);
                    String numbers = plans.stream().map(plan -> ((DynamicObject) plan.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{numbers});
                    resultList.add(resultObj);
                    break;


                case VALUE_TIE_CREATE_TASK:
                    //比对
                    String pageListStr = entity.getString(KEY_PAGE_LIST_STR);
                    String billIdStr = entity.getString(KEY_BILL_ID);
                    DynamicObjectCollection planObjCol = entity.getDynamicObjectCollection(KEY_TIE_PLAN); //获取比对方案编码

                    String planNumber = planObjCol.stream().map(plan -> ((DynamicObject) plan.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));

                    map.put("planNumber",planNumber);

                    // An empty bill id aborts through KDBizException, whose message the catch
                    // below shows as a tip.
                    if (StringUtils.isEmpty(billIdStr)) {
                        throw new KDBizException("红线条款内容为空.");
                    }
                    map.put("pageListStr",pageListStr);
                    map.put("billId",billIdStr);
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;
                case VALUE_TIE_CREATE_TASK_WITH_PLANINFO:
                    //比对
                    String pageListStr2 = entity.getString(KEY_PAGE_LIST_STR);
                    DynamicObjectCollection planObjCol2 = entity.getDynamicObjectCollection(KEY_TIE_PLAN); //获取比对方案编码

                    String planNumber2 = planObjCol2.stream().map(plan -> ((DynamicObject) plan.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));

                    // Plan info JSON text, parsed by the helper just before the call.
                    String planInfoStr = entity.getString("planinfo_tag");

                    String callback = entity.getString("callback");

                    map.put("planNumber",planNumber2);
                    map.put("pageListStr",pageListStr2);
                    map.put("planInfo",planInfoStr);
                    map.put("callBackInfo",callback);

                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;

                case VALUE_TIE_QUERY_TASK:
                case VALUE_TDA_QUERY_TASK:
                case VALUE_COMPLEXT_EXTRACT_TASK_QUERY:
                    //按任务id查询结果
                    String taskId = entity.getString(TASKID);
                    if (StringUtils.isEmpty(taskId)) {
                        view.showTipNotification("任务id为空，请求失败。");
                        return;
                    }
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{taskId});
                    resultList.add(resultObj);
                    break;

                case VALUE_TDA_CREATE_TASK:
                    //差异
                    String tdaplannumber = entity.getString(KEY_TDA_PLAN);
                    String billIdStr2 = entity.getString(KEY_BILL_ID);
                    map.put("billId",billIdStr2);
                    map.put("tdaPlanNumber",tdaplannumber);
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;

                case VALUE_QUICK_TDA_TASK:
                    //差异
                    boolean useAttachPath = entity.getBoolean("useattachpath");
                    map.put("useAttachPath",useAttachPath);
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;

                case VALUE_EXTRACTVARIABLESSITE:
                    String extractStr = entity.getString(KEY_EXTRACT_VARIABLE_SITE_TAG);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{extractStr});
                    resultList.add(resultObj);
                    break;

                case VALUE_RED_CLAUSE_CHANGE:
                    String redStr = entity.getString(FIELD_RED_STR_TAG);
                    if (StringUtils.isEmpty(redStr)) {
                        throw new KDBizException("红线条款内容为空.");
                    }
                    map.put("redStr",redStr);
                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;
                case VALUE_COMPLEX_EXTRACT_CREATE_TASK:
                    // Values are put in raw; the helper turns the id into text and reads the
                    // booleans back with Boolean.parseBoolean.
                    long bizTaskId = entity.getLong("biztaskid");
                    String callbackStr = entity.getString("callback");
                    boolean useAttachPath2 = entity.getBoolean("useattachpath");
                    boolean extracttable = entity.getBoolean("extracttable");
                    boolean extractimageindoc = entity.getBoolean("extractimageindoc");
                    String tableouttype = entity.getString("tableouttype");
                    boolean docwithsiteandpage = entity.getBoolean("docwithsiteandpage");

                    map.put("taskId",bizTaskId);
                    map.put("callBackInfo",callbackStr);
                    map.put("useAttachPath",useAttachPath2);
                    map.put("tableOutType",tableouttype);
                    map.put("extracttable",extracttable);
                    map.put("extractimageindoc",extractimageindoc);
                    map.put("docwithsiteandpage",docwithsiteandpage);


                    getTempFileAndReqMservice(getView(), map,resultList,interfaceMethod);
                    break;


                // Unknown code: tip and return, leaving the result field unchanged.
                default:
                    view.showTipNotification("未知处理，请联系管理员处理。");
                    return;
            }

            //展示服务返回结果
            model.setValue(KEY_RESULTAP, String.join("\n", SerializationUtils.toJsonString(resultList)));

        } catch (KDBizException kde) {
            logger.error("调用mservice业务异常...", kde);
            view.showTipNotification(StringUtils.isEmpty(kde.getMessage()) ? "请求失败，系统异常，请查看日志。" : kde.getMessage());
        } catch (Exception e) {
            logger.error("调用mservice失败...", e);
            view.showTipNotification("请求失败，系统异常，请查看日志。");
        }

    }



    /**
     * 取文件, 更改调用服务参数
     */
    private void getTempFileAndReqMservice(IFormView view, Map<String, Object> map,List<Object> resultList,String interfaceMethod) throws IOException {

        // Unpacks the map into typed locals with defaults, reads the uploaded file list from the
        // page cache, then calls the service once per main-panel file. Each response is appended
        // to resultList, and task-creating services write the returned task id into taskid. An
        // empty map is only logged; execution continues with the defaults.
        if(map.isEmpty()){
            logger.error("必要入参为空，结束。。。");
        }

        //云id
        Object cloudidObj = map.get(CLOUDID);
        //应用id
        Object appidObj = map.get(APPID);
        //接口名
        Object interfaceNameObj = map.get("interfaceName");
        //方法名
        Object methodNameObj = map.get("methodName");
        //业务对象
        Object businessobjectObj = map.get(BUSINESSOBJECT);

        //单据分类id
        Object classifyIdObj = map.get("classifyId");

        //模板编码
        Object templatenumberObj = map.get("templatenumber");

        //比对方案编码
        Object planNumberObj = map.get("planNumber");
        //红线条款内容
        Object redStrObj = map.get("redStr");

        Object pageListObj = map.get("pageListStr");

        //业务单据id
        Object billId = map.get("billId");

        //差异方案编码
        Object tdaPlanNumberObj = map.get("tdaPlanNumber");

        //业务任务id
        Object taskIdObj = map.get("taskId");

        //回调信息
        Object callBackInfoObj = map.get("callBackInfo");

        //是否转存到附件存储后使用附件路径
        Object useAttachPath = map.get("useAttachPath");

        //抽取表格
        Object extracttableObj = map.get("extracttable");

        //抽取文档位置及页码
        Object docwithsiteandpageObj = map.get("docwithsiteandpage");

        //银行账户
        Object bankAccountObj = map.get(KEY_BANKACCOUNTS);

        //账户名称
        Object accountNamesObj = map.get(KEY_ACCOUNTNAMES);

        //方案信息
        Object planInfoObj = map.get("planInfo");

        // Full-width commas become ASCII commas, e.g. "A，B" becomes "A,B".
        String planInfoStr = "";
        String bankAccStr = "";
        // 银行账户中的全角逗号替换为半角逗号。
        if (bankAccountObj != null) {
            bankAccStr = bankAccountObj.toString().replace("，", ",");
        }
        if (planInfoObj != null) {
            planInfoStr = planInfoObj.toString();
        }
        // 账户名称中的全角逗号替换为半角逗号。
        String accountNameStr = "";
        if (accountNamesObj != null) {
            accountNameStr = accountNamesObj.toString().replace("，",",");
        }

        // Defaults when the key is absent: table and image extraction on, site and page off;
        // parseBoolean reads any text other than "true" (in any case) as false.
        boolean extractTable = true;
        if (extracttableObj != null) {
            extractTable = Boolean.parseBoolean(extracttableObj.toString());
        }

        Object extractimageindocObj = map.get("extractimageindoc");

        boolean extractimageindoc = true;
        if (extractimageindocObj != null) {
            extractimageindoc = Boolean.parseBoolean(extractimageindocObj.toString());
        }

        boolean docWithSiteAndPage = false;
        if (docwithsiteandpageObj != null) {
            docWithSiteAndPage = Boolean.parseBoolean(docwithsiteandpageObj.toString());
        }

        Object tableOutTypeObj = map.get("tableOutType");
        String tableOutType = "";
        if (tableOutTypeObj != null) {
            tableOutType = tableOutTypeObj.toString();
        }

        // Stays null unless a task id was supplied, so the complex-extract map gets null when none
        // was put.
        String bizTaskId = null;
        if (taskIdObj != null) {
            bizTaskId = taskIdObj.toString();
        }

        // Callback text is parsed as JSON once, before the loop; a parse failure propagates to the
        // generic catch in callCVPmservice.
        JSONObject callBackInfo = null;
        if (callBackInfoObj != null) {
            callBackInfo = JSON.parseObject(callBackInfoObj.toString());
        }

        boolean useAttachPathBool = false;

        String cloudid = "";
        if(cloudidObj != null){
            cloudid = cloudidObj.toString();
        }

        String appid = "";
        if(appidObj != null){
            appid = appidObj.toString();
        }

        String interfaceName = "";
        if(interfaceNameObj != null){
            interfaceName = interfaceNameObj.toString();
        }

        String methodName = "";
        if(methodNameObj != null){
            methodName = methodNameObj.toString();
        }

        String businessobject = "";
        if(businessobjectObj != null){
            businessobject = businessobjectObj.toString();
        }

        // Parsed as a long; non-numeric text throws NumberFormatException.
        long classifyId = 0L;
        if(classifyIdObj != null){
            classifyId = Long.parseLong(classifyIdObj.toString());
        }

        String templatenumber = "";
        if(templatenumberObj != null){
            templatenumber = templatenumberObj.toString();
        }

        //红线条款内容
        String redStr = "";
        if(redStrObj != null){
            redStr = redStrObj.toString();
        }

        //页码信息
        String pageListStr = "";
        if(pageListObj != null){
            pageListStr = pageListObj.toString();
        }

        String billIdStr = "";
        if(billId != null){
            billIdStr = billId.toString();
        }

        String planNumber = "";
        if(planNumberObj != null){
            planNumber = planNumberObj.toString();
        }

        String tdaPlanNumber = "";
        if(tdaPlanNumberObj != null){
            tdaPlanNumber = tdaPlanNumberObj.toString();
        }

        if(useAttachPath != null){
            useAttachPathBool = Boolean.parseBoolean(useAttachPath.toString());
        }

        //文件存储类型
        String storageType = "tmp";

        // 从页面缓存读取临时附件信息
        IPageCache cache = view.getService(IPageCache.class);
        // 获取该单据的所有附件列表
        String tmpAttInfo = cache.get("TampAttCache" + getView().getPageId());
        JSONObject attMap = (JSONObject) JSON.parse(tmpAttInfo);
        // No cache entry, or no main-panel entry, means nothing to send, so the user is asked to
        // upload and no call is made.
        if (attMap == null || attMap.get(KEY_ATTACHMENTFIELD) == null) {
            view.showTipNotification("请上传文件。");
            return;
        }
        JSONArray atts = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD);

        JSONArray atts2 = null;

        //差异比对服务使用
        List<String> strings = Arrays.asList(VALUE_TDA_CREATE_TASK,VALUE_QUICK_TDA_TASK);
        // Only the two difference services read the second panel.
        if(strings.contains(interfaceMethod)){
            atts2 = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD_2);
        }

        // 循环从临时存储提取文件进行识别
        for (int i = 0; i < atts.size(); i++) {

            String filePath = String.valueOf(((JSONObject) atts.get(i)).get("url"));
            String fileName = String.valueOf(((JSONObject) atts.get(i)).get("name"));
            // Guava returns the text after the last dot, e.g. "scan.v2.pdf" gives "pdf", or ""
            // when there is none.
            String fileType = Files.getFileExtension(fileName);
            long fileSize = Long.parseLong(String.valueOf(((JSONObject) atts.get(i)).get("size")));

            //CVP识别结果
            Object resultObj = null;

            switch (interfaceMethod){
                case VALUE_OCR_WITH_URL:
                    // With useAttachPath on, the temp file is copied to attachment storage under a
                    // random 32-hex-digit name with the original extension, and that path is sent;
                    // callCVPmservice puts no useAttachPath for this service, so here the temp url
                    // is sent.
                    if(useAttachPathBool){
                        InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                        byte[] bytes = StreamHandleUtils.copyStream(in);
                        String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                        filePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);
                    }
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{businessobject,templatenumber,filePath});
                    resultList.add(resultObj);
                    break;

                case VALUE_OCRIMAGE:
                    // Only non-empty values are added, under camelCase keys that differ from the
                    // form keys.
                    Map<String,String> bizParam = new HashMap<>(16);
                    if(StringUtils.isNotEmpty(bankAccStr)){
                        bizParam.put("bankAccounts",bankAccStr);
                    }
                    if(StringUtils.isNotEmpty(accountNameStr)){
                        bizParam.put("accountNames",accountNameStr);
                    }
                    // The file goes inline as a data URI built by getBase64StrByUrl.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{businessobject,templatenumber,getBase64StrByUrl(filePath,fileName),bizParam});
                    resultList.add(resultObj);
                    break;

                case VALUE_CLASSIFY:
                    // The file is copied to attachment storage under a fixed name and sent by path
                    // with its real name, type and size; the copy is deleted after the call
                    // returns, and storageType stays "att" for later iterations.
                    storageType = "att";
                    InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                    byte[] fileBytes = StreamHandleUtils.copyStream(fileIn);
                    String file = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "ces1.jpg", fileBytes);

                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName , methodName,new Object[]{businessobject,classifyId,fileName,fileType,fileSize,file,storageType});
                    resultList.add(resultObj);
                    FileServiceFactory.getAttachmentFileService().delete(file);
                    break;

                case VALUE_GET_RED_CLAUSE_CHANGE:
                    // The document is copied to attachment storage under a random name, and that
                    // path is sent with the red-clause text.
                    InputStream docInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                    byte[] docBytes = StreamHandleUtils.copyStream(docInputStream);
                    String fname = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                    String docAttaPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fname, docBytes);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName , methodName,new Object[]{docAttaPath,redStr});
                    resultList.add(resultObj);
                    break;
                case VALUE_TIE_CREATE_TASK:
                    InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                    byte[] bytes = StreamHandleUtils.copyStream(in);
                    String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                    String attPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName , methodName,new Object[]{attPath,pageListStr,planNumber,businessobject,billIdStr});
                    // A response with errorCode 0 and data holds JSON with "taskId", which is
                    // written to taskid; with several files each success overwrites it, so the
                    // last file's id remains.
                    if(resultObj != null){
                        AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(),AlgoResultData.class);
                        if(algoResultData != null && 0 == algoResultData.getErrorCode() && algoResultData.getData() != null){
                            Object data = algoResultData.getData();
                            if(data != null){
                                JSONObject jsonObject = JSON.parseObject(data.toString());
                                String taskId = jsonObject.getString("taskId");
                                this.getModel().setValue(TASKID,taskId);
                            }
                        }
                    }
                    resultList.add(resultObj);
                    break;

                case VALUE_TIE_CREATE_TASK_WITH_PLANINFO:
                    InputStream in2 = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                    byte[] bytes2 = StreamHandleUtils.copyStream(in2);
                    String name2 = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                    String attPath2 = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name2, bytes2);
                    // Plan info text is parsed into a JSON object here, once per file.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName , methodName,new Object[]{attPath2,pageListStr,planNumber,JSON.parseObject(planInfoStr),callBackInfo});
                    if(resultObj != null){
                        AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(),AlgoResultData.class);
                        if(algoResultData != null && 0 == algoResultData.getErrorCode() && algoResultData.getData() != null){
                            Object data = algoResultData.getData();
                            if(data != null){
                                JSONObject jsonObject = JSON.parseObject(data.toString());
                                String taskId = jsonObject.getString("taskId");
                                this.getModel().setValue(TASKID,taskId);
                            }
                        }
                    }
                    resultList.add(resultObj);
                    break;

                case VALUE_TDA_CREATE_TASK:

                    // The base file is stored under its original name before the second panel is
                    // checked, so a missing compare file stops the loop only after this copy.
                    InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                    byte[] baseBytes = StreamHandleUtils.copyStream(baseIn);
                    String baseAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName, baseBytes);

                    // The second panel must have an entry at index i: with two base files and one
                    // compare file, i=0 runs, i=1 shows the tip and returns, and the first result
                    // is kept.
                    if(atts2 == null || atts2.size() <= i){
                        view.showTipNotification("请上传比对文件。");
                        return;
                    }

                    String compareUrl = String.valueOf(((JSONObject) atts2.get(i)).get("url"));
                    String compareName = String.valueOf(((JSONObject) atts2.get(i)).get("name"));

                    InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareUrl);
                    byte[] compareBytes = StreamHandleUtils.copyStream(compareIn);
                    String compareAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, compareName, compareBytes);

                    resultObj = DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName , methodName,new Object[]{baseAttPath,compareAttPath,tdaPlanNumber,billIdStr});

                    if(resultObj != null){
                        AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(),AlgoResultData.class);
                        if(algoResultData != null && 0 == algoResultData.getErrorCode() && algoResultData.getData() != null){
                            Object data = algoResultData.getData();
                            if(data != null){
                                JSONObject jsonObject = JSON.parseObject(data.toString());
                                String taskId = jsonObject.getString("taskId");
                                this.getModel().setValue(TASKID,taskId);
                            }
                        }
                    }
                    resultList.add(resultObj);
                    break;

                case VALUE_QUICK_TDA_TASK:

                    // Both URLs stay temp urls unless useAttachPath is on, in which case each file
                    // is first copied to attachment storage under its original name.
                    if(useAttachPathBool){
                        InputStream quickBaseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                        byte[] quickaseBytes = StreamHandleUtils.copyStream(quickBaseIn);
                        filePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName, quickaseBytes);
                    }

                    if(atts2 == null || atts2.size() <= i){
                        view.showTipNotification("请上传比对文件。");
                        return;
                    }

                    String quickCompareUrl = String.valueOf(((JSONObject) atts2.get(i)).get("url"));
                    if(useAttachPathBool){
                        String quickCompareName = String.valueOf(((JSONObject) atts2.get(i)).get("name"));
                        InputStream quickCompareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, quickCompareUrl);
                        byte[] quickCompareBytes = StreamHandleUtils.copyStream(quickCompareIn);
                        quickCompareUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, quickCompareName, quickCompareBytes);
                    }


                    // Both locations travel in one map as the single argument.
                    HashMap<String,String> map1 = new HashMap<>();
                    map1.put("baseUrl",filePath);
                    map1.put("compareUrl",quickCompareUrl);

                    resultObj = DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName , methodName,new Object[]{map1});
                    resultList.add(resultObj);
                    break;

                case VALUE_COMPLEX_EXTRACT_CREATE_TASK:

                    if(useAttachPathBool){
                        InputStream in3 = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath);
                        byte[] bytes3 = StreamHandleUtils.copyStream(in3);
                        String name3 = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                        filePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name3, bytes3);
                    }

                    // All inputs go in one map; bizTaskId may be null, and the booleans carry the
                    // defaults set above.
                    Map<String,Object> bizParamMap = new HashMap<>(10);
                    bizParamMap.put("bizTaskId",bizTaskId);
                    bizParamMap.put("fileUrl",filePath);
                    bizParamMap.put("extractTable",extractTable);
                    bizParamMap.put("extractImageInDoc",extractimageindoc);
                    bizParamMap.put("docWithSiteAndPage",docWithSiteAndPage);
                    bizParamMap.put("tableOutType",tableOutType);

                    Object result = DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName , methodName,new Object[]{bizParamMap,callBackInfo});

                    // Here the data field itself is the task id, not JSON holding "taskId", so it
                    // is written to taskid as text.
                    if(result != null){
                        logger.info("result:{}",result);
                        AlgoResultData algoResultData = JSON.parseObject(result.toString(), AlgoResultData.class);
                        if(0 == algoResultData.getErrorCode() && algoResultData.getData() != null){
                            Object data = algoResultData.getData();
                            if(data != null){
                                this.getModel().setValue(TASKID,data.toString());
                            }
                        }
                    }
                    resultList.add(result);
                    break;

                // Reached only for a code with no branch here, showing the tip once per file.
                default:
                    view.showTipNotification("未知错误，请联系管理员处理。");
            }
        }
    }

    /**
     * url 转 base64编码的String
     *
     * @param tempUrl 临时文件url
     * @param fileName 文件名，用于判断文件格式
     */
    private String getBase64StrByUrl(String tempUrl,String fileName) {
        // Returns the file as a data URI whose MIME prefix comes from the extension, e.g.
        // "scan.PNG" gives "data:image/png;base64,..."; only jpg, jpeg, png and pdf are accepted.
        String suffixStr = "";
        if (fileName != null && fileName.contains(".")) {
            // 46 is the character code of '.', so this takes the text after the last dot; a name
            // like "a." yields "", which is rejected below.
            suffixStr = fileName.substring(fileName.lastIndexOf(46) + 1);
        }

        // A blank extension stops here with KDBizException before anything is read.
        if(StringUtils.isEmpty(suffixStr) || StringUtils.isEmpty(suffixStr.trim())){
            throw new KDBizException("文件格式识别失败，请稍后再试。");
        }

        //获取附件的url对应的文件
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // try-with-resources closes the cache stream after encoding.
        try (InputStream inputStream = downLoad.getInputStream(tempUrl)) {
            String fileBase64Str = OcrControlUtils.getFileBase64ByIO(inputStream);
            // Lowercasing with Locale.ENGLISH makes "JPG" and "jpg" match the same case.
            switch (suffixStr.toLowerCase(Locale.ENGLISH)) {
                case "jpg":
                case "jpeg":
                    fileBase64Str = "data:image/jpeg;base64," + fileBase64Str;
                    break;
                case "png":
                    fileBase64Str = "data:image/png;base64," + fileBase64Str;
                    break;
                case "pdf":
                    fileBase64Str = "data:application/pdf;base64," + fileBase64Str;
                    break;
                default:
                    throw new KDBizException("未知文件格式，请稍后再试。");
            }
            return fileBase64Str;
        } catch (Exception e) {
            // Every failure inside the try, including the unknown-format exception from default,
            // is logged and replaced by one general message.
            logger.error("上传过程处理失败", e);
            throw new KDBizException("上传处理失败，请联系管理员处理。");
        }
    }
}
