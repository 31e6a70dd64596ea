package kd.ai.cvp.entity;

/**
 * 预置模板识别接口的返回结果，data 解析后会被替换为 AlgoData
 */
public class OcrPersetAlgoResponseVO extends AlgoResult<Object> {
}
