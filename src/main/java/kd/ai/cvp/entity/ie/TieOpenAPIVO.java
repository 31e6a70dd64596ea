/*
 * Receives the form fields of an open API extraction call: the file path, the pages to extract and
 * the plan number, each kept as a plain string.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 建设智能提取的开放API表单数据接收类
 */
@ApiModel
public class TieOpenAPIVO  implements Serializable {
	@ApiParam(value = "苍穹文件路径")
	private String  fileUrl;

	/**
	 * Page numbers arrive as one string; this class does not parse or validate it.
	 */
	@ApiParam(value = "需要提取的文件页码数集合")
	private String pageListStr;

	@ApiParam(value = "提取的方案")
	private String planNumber;

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getPageListStr() {
		return pageListStr;
	}

	public void setPageListStr(String pageListStr) {
		this.pageListStr = pageListStr;
	}

	public String getPlanNumber() {
		return planNumber;
	}

	public void setPlanNumber(String planNumber) {
		this.planNumber = planNumber;
	}
}
