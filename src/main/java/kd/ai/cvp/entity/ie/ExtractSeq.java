/*
 * Describes one field to extract: its name, number, value type and business name. When tableFlag
 * is set, it also gives the name and number of the table the field belongs to.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class ExtractSeq implements Serializable {

	/**
	 * A fixed serial version lets serialized instances survive compatible class changes.
	 */
	private static final long serialVersionUID = -1523559100407203469L;

	/**
	 * 提取字段名称
	 */
	private String extractFieldName;
	
	/**
	 * 提取字段编号
	 */
	private String extractNum;
	
	/**
	 * 字段类型
	 */
	private String fieldType;
	
	/**
	 * 字段业务名称
	 */
	private String typeName;
	
	/**
	 * 提取表标识
	 */
	private boolean tableFlag;
	/**
	 * 提取表名称
	 */
	private String tableName;
	
	/**
	 * 表编号
	 */
	private String tableNum;

	public String getExtractFieldName() {
		return extractFieldName;
	}

	public void setExtractFieldName(String extractFieldName) {
		this.extractFieldName = extractFieldName;
	}

	public String getExtractNum() {
		return extractNum;
	}

	public void setExtractNum(String extractNum) {
		this.extractNum = extractNum;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * Uses the is prefix, unlike the get-prefixed boolean getters in the other models of this
	 * package.
	 */
	public boolean isTableFlag() {
		return tableFlag;
	}

	public void setTableFlag(boolean tableFlag) {
		this.tableFlag = tableFlag;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * tableName and tableNum are stored whether or not tableFlag is true, and nothing here clears
	 * them when the flag is false.
	 */
	public String getTableNum() {
		return tableNum;
	}

	public void setTableNum(String tableNum) {
		this.tableNum = tableNum;
	}
}
