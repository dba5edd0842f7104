/*
 * Holds one app download's fields as plain values with getters and setters, and nothing here
 * validates, derives or saves anything. Some accessor names differ from their fields: setCombID
 * and getCombId use mCombId, setDownloadUrl and getDownloadUrl use mAPKUrl, and setFileSize and
 * getFileSize use mSize. setDownloadStatus is paired with getStatus.
 */
package com.welleto.market.download;

/**
 * 单个应用下载时的数据模型
 *
 */
public class ArchiveMonitorDownloadConfig{

	/**
	 * mFilePath and mFilename are set separately, and nothing keeps the name in step with the last
	 * segment of the path.
	 */
	private String mFilePath;//安装包绝对路径
	private String mAppName;
	private String mCombId;
	private String mFilename;//安装包文件名
	private String mAPKUrl;//下载地址
	private String mIconUrl;//图标地址
	private String mPackageName;
	private long mSize;
	private long mRange;
	private int mStatus;
	private int mLastNetType;//网络类型

	public String getCombId() {
		return mCombId;
	}

	public void setCombID(String combId) {
		this.mCombId = combId;
	}

	public void setFilename(String mFilename) {
		this.mFilename = mFilename;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public void setDownloadUrl(String mAPKUrl) {
		this.mAPKUrl = mAPKUrl;
	}
	
	public void setIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}

	public void setFileSize(long mSize) {
		this.mSize = mSize;
	}

	public void setRange(long mRange) {
		this.mRange = mRange;
	}

	public void setDownloadStatus(int mStatus) {
		this.mStatus = mStatus;
	}
	
	public void setLastNetType(int mLastNetType) {
		this.mLastNetType = mLastNetType;
	}

	public void setAppName(String mAppName) {
		this.mAppName = mAppName;
	}


	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}

	public String getFileName() {
		return mFilename;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getDownloadUrl() {
		return mAPKUrl;
	}
	
	public String getIconUrl() {
		return mIconUrl;
	}

	public String getAppName() {
		return mAppName;
	}
	
	public long getFileSize() {
		return mSize;
	}

	public long getRange() {
		return mRange;
	}

	public int getStatus() {
		return mStatus;
	}
	
	public int getLastNetType() {
		return mLastNetType;
	}

}
