/*
 * Plain data holders for market responses: gift, user, category, banner, special, list, detail,
 * comment and video records, each with public fields set directly. GiftInfoStruct and VideoInfo
 * also implement Parcelable so they can travel inside a Parcel. In each of them, writeToParcel and
 * the Parcel constructor must handle the fields in the same order.
 */
package com.welleto.market.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CommonDataStructures {
	public static class GiftInfoStruct implements Parcelable{
		public String mId;
		public String mAppId;
		public String mTitle;
		public String mDesc;
		public String mIcon;
		public String mPic;
		/**
		 * The counts are Strings, not ints, so they must be parsed before any arithmetic.
		 */
		public String mTotlaCount;
		public String mTakenCount;
		public String mRemainderCount;
		public String mAvailableperiod; // 可使用时间
		public boolean mDescExpended = false;
		public String mAppLink; // 游戏下载链接
		public String mPkgname; // 游戏包名
		public boolean mChanged; // 游戏下载链接和包名是否有变化
		public String mCode;
		public String mInstruction;
		/**
		 * No-argument constructor, used to fill the fields one by one.
		 */
		public GiftInfoStruct() {
		}
		/**
		 * Returns 0 because the parcel holds no file descriptors.
		 */
		public int describeContents() {
			return 0;
		}
		/**
		 * Writes the fields in a fixed order that GiftInfoStruct(Parcel) reads back, with each
		 * boolean stored as one byte, 1 for true and 0 for false. A new field must go at the same
		 * position in both methods, or every later field reads the wrong data.
		 */
		public void writeToParcel(Parcel out, int arg1) {
			out.writeString(mId);
			out.writeString(mAppId);
			out.writeString(mTitle);
			out.writeString(mDesc);
			out.writeString(mIcon);
			out.writeString(mPic);
			out.writeString(mTotlaCount);
			out.writeString(mTakenCount);
			out.writeString(mRemainderCount);
			out.writeString(mAvailableperiod);
			out.writeByte(mDescExpended ? (byte) 1 : (byte) 0);
			out.writeString(mAppLink);
			out.writeString(mPkgname);
			out.writeByte(mChanged ? (byte) 1 : (byte) 0);
			out.writeString(mCode);
			out.writeString(mInstruction);
		}
		/**
		 * Reads in exactly the writeToParcel order; a boolean byte is true only when it equals 1.
		 */
		public GiftInfoStruct(Parcel in) {
			mId = in.readString();
			mAppId = in.readString();
			mTitle = in.readString();
			mDesc = in.readString();
			mIcon = in.readString();
			mPic = in.readString();
			mTotlaCount = in.readString();
			mTakenCount = in.readString();
			mRemainderCount = in.readString();
			mAvailableperiod = in.readString();
			mDescExpended = in.readByte() == 1;
			mAppLink = in.readString();
			mPkgname = in.readString();
			mChanged = in.readByte() == 1;
			mCode = in.readString();
			mInstruction = in.readString();
		}
		/**
		 * CREATOR is the static field Android looks up to rebuild GiftInfoStruct objects and
		 * arrays from a Parcel.
		 */
		public static final Parcelable.Creator<GiftInfoStruct> CREATOR= new Parcelable.Creator<GiftInfoStruct>() {
			public GiftInfoStruct createFromParcel(Parcel in) {
				return new GiftInfoStruct(in);
			}
			public GiftInfoStruct[] newArray(int size) {
				return new GiftInfoStruct[size];
			}
		};
	}
	
	public static class UserGiftInfoStruct {
		public String mGameId;
		public String mCode;
		public String mGameTile;
		public String mIconUrl;
	}
	
	public static class UserInfoStruct {
		public String mSex;
		public String mEmail;
		public String mNickName;
		public String mUUID;
		public String mGiftCount;
		public String mPhoneNum;
	}
	
	public static class CategoryStruct {
		public String mCategoryName;
		public int mCategoryId;
		public List<CategoryListStruct> mSubType;
	}

	public static class CategoryListStruct {
		public String mName;
		public String mIconLink;
		public int mCount;
		public int mId;
	}
	
	public static class BannerViewStruct {
		public int mSId;
		public String mBannerUrl;
		public String mIconUrl;
		public String mTab;
		public String mSpecialName;
		public String mRecommend;
		public String mDesc;
		public int mType;
	}
	
	public static class SpecialViewStruct {
		public int mId;
		public String mIconUrl;
		public String mName;
		public String mVer;
		public String mVerCode;
		public int mType;
		public String mDesCription;
		public String mSpecialName;
		public int mSId;
		public String mMinSDKVer;
		public String mWebViewLink;
		public String mDownloadLink;
		public String mPackageName;
		public String mSize;
		public String mJumpUrl;
	}

	public static class CommonListStruct {
		public int mId;
		public String mIconLink;
		public String mName;
		public String mVersion;
		public int mVerCode;
		public String mMinSdkVersion;
		public String mDescription;
		public int mStatus;
		public String mSize;
		public int mCategoryId;
		public String mCategoryName;
		/**
		 * The rating defaults to 5 until a parsed value overwrites it.
		 */
		public int mStar = 5;
		public int mCorner;
		public boolean isOfficial;
		public String mBanner;
		public String mPackageName;
		
		public boolean isplay;
		public String cocopackname;
		public String bgDrawable;
		public int gameOrientation;
		
		public boolean mHasVideo;
		public boolean isTemp;
		public boolean mHasRec;
		public String adgroupid, campaignid, num, stuffid, trackid;
		public String trackurl;
		public String mTime;
		public String mAppLink;
	}
	
	public static class DetailStruct {
		public String mId;
		public String mIconLink;
		public String mName;
		public int mUpCount;
		public int mDownCount;
		public String mVersion;
		public int mVersionCode;
		public String mDeveloper;
		public long mDate;
		public String mMinVersionName;
		public String mMinSdkVersion;
		public String mDescription;
		public String mPackageName;
		public int mDownloadCount;
		/**
		 * The image array is not initialized, so it stays null until it is set.
		 */
		public String[] mDesImages;
		public int mCommentNum;
		public int mStar;
		public String mSize;
		public String mAppLink;
		public String mVideoUrl;
		public boolean hasVideo;
		public boolean mIsOfficial;
		/**
		 * Starts as an empty list rather than null, so callers can add to it or iterate over it
		 * without a null check.
		 */
		public ArrayList<VideoInfo> mVideoInfo = new ArrayList<VideoInfo>();
	}
	
	public static class Comment {
		public String mMobile;
		public String mLevel;
		public long mTimeStamp;
		public String mContent;
		public String mUserName;
	}
	
	public static class GiftCode {
		public String mCode;
		public long mTimeStamp;
	}
	
	public static class HotSearchKey {
		public String mKey;
	}
	
	public static class VideoInfo implements Parcelable {
		public int mRatio;
		public String mRatioType;
		public String mVideoUrl;
		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * The parcel order is the int ratio, then the ratio type, then the URL; VideoInfo(Parcel)
		 * must read them in that same order.
		 */
		@Override
		public void writeToParcel(Parcel out, int arg1) {
			out.writeInt(mRatio);
			out.writeString(mRatioType);
			out.writeString(mVideoUrl);
		}
		public VideoInfo(Parcel in) {
			mRatio = in.readInt();
			mRatioType = in.readString();
			mVideoUrl = in.readString();
		}
		/**
		 * Required by Parcelable so Android can rebuild VideoInfo objects and arrays from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>(){

			@Override
			public VideoInfo createFromParcel(Parcel source) {
				return new VideoInfo(source);
			}

			@Override
			public VideoInfo[] newArray(int size) {
				return new VideoInfo[size];
			}			
		};
		/**
		 * No-argument constructor for building a VideoInfo field by field; it is needed because
		 * declaring the Parcel constructor removes the implicit default one.
		 */
		public VideoInfo() {
		}		
	}
	
	
}
