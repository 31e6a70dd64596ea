/*
 * Holds license call counts: a total plus one count for each kind of call, namely preset template,
 * self-designed template, file difference, file extraction and complex file.
 */
package kd.ai.cvp.entity.license;

import java.io.Serializable;

public class LicenseCallDosageModel implements Serializable {

	/**
	 * Each counter starts at 0L, so an unset count reads as zero rather than null; a setter given
	 * null still stores null.
	 */
	private Long totalCount = 0L;
	private Long presetTemplateCallCount = 0L;
	private Long selfDesignTemplateCallCount = 0L;
	private Long fileDifferenceCallCount = 0L;
	private Long fileExtractCallCount = 0L;
	private Long complexFileCallCount = 0L;


	/**
	 * totalCount is stored as set and is not derived from the per-kind counts, so the caller must
	 * keep them consistent.
	 */
	public Long getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}
	public Long getFileExtractCallCount() {
		return fileExtractCallCount;
	}
	public void setFileExtractCallCount(Long fileExtractCallCount) {
		this.fileExtractCallCount = fileExtractCallCount;
	}

	public Long getPresetTemplateCallCount() {
		return presetTemplateCallCount;
	}
	public void setPresetTemplateCallCount(Long presetTemplateCallCount) {
		this.presetTemplateCallCount = presetTemplateCallCount;
	}
	public Long getSelfDesignTemplateCallCount() {
		return selfDesignTemplateCallCount;
	}
	public void setSelfDesignTemplateCallCount(Long selfDesignTemplateCallCount) {
		this.selfDesignTemplateCallCount = selfDesignTemplateCallCount;
	}
	public Long getFileDifferenceCallCount() {
		return fileDifferenceCallCount;
	}
	public void setFileDifferenceCallCount(Long fileDifferenceCallCount) {
		this.fileDifferenceCallCount = fileDifferenceCallCount;
	}

	public Long getComplexFileCallCount() {
		return complexFileCallCount;
	}
	public void setComplexFileCallCount(Long complexFileCallCount) {
		this.complexFileCallCount = complexFileCallCount;
	}
}
