// 预置模板测试界面（cvp_perset_template_test）的识别：PresetTemplateUtils.persetDistinguish 结果写入自定义控件 customtexttable
kd.bos.host.Host.start();
var view = kd.bos.host.Forms.open("cvp_perset_template_test", new java.util.HashMap<>());
var image = java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("examples/ocr/idcard-back.png")));
kd.ai.cvp.utils.PresetTemplateUtils.persetDistinguish(view, image, "/presetocr/idcard/recognize", kd.ai.cvp.common.Enum.perset.IDCBEnum.class);
kd.ai.cvp.utils.PresetTemplateUtils.persetDistinguish(view, "", "/presetocr/idcard/recognize", kd.ai.cvp.common.Enum.perset.IDCBEnum.class);
((kd.bos.ext.form.control.CustomControl) view.getControl("customtexttable")).getAllData().forEach(d -> System.out.println(com.alibaba.fastjson.JSON.toJSONString(d)));
/exit
