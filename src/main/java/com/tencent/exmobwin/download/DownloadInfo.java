/*
 * Mutable bean for one plugin download: where it comes from, its expected md5 and length, where it
 * is kept locally, how far it got, its state, and timing and a report code. The defaults mark an
 * unset record: type -1, null strings and zero numbers.
 */
package com.tencent.exmobwin.download;

/**
 * 一个插件的下载信息，按插件类型存入数据库
 */
public class DownloadInfo {

	private int type = -1; // 插件类型
	private String name = null; // jar名（不含.jar）
	private String url = null; // 下载地址
	private String md5 = null; // 服务器给出的md5
	private int length = 0; // 文件长度
	private String path = null; // 本地存放路径
	private String version = null; // 插件版本
	/**
	 * Resume point: PluginUpdateTest saves a row with a third of the jar as offset and status 1,
	 * and expects the next jar request to start at that byte.
	 */
	private int offset = 0; // 已下载的字节数
	/**
	 * PluginUpdateTest expects 0 on a row once the jar is installed, and uses 1 for a cut download
	 * and 2 for a finished one.
	 */
	private int status = 0; // 0 空闲，1 下载中，2 已下载
	/**
	 * Has a setter but no getter here.
	 */
	private String modifyTime = null; // 最后写入数据库的时间
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Starts at 0; it is only changed through setReportCode.
	 */
	private int reportCode = 0; // 上报结果码

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getReportCode() {
		return reportCode;
	}

	public void setReportCode(int reportCode) {
		this.reportCode = reportCode;
	}
}
