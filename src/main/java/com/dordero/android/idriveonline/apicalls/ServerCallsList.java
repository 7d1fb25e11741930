package com.dordero.android.idriveonline.apicalls;

public class ServerCallsList {

	public final static String prefixHTTPS = "https://";

	// SSO Login
	public final static String SSOLogin = "https://app.cloudvault.example/sso/token";

	/**
	 * The login, signup and sync-account pages are complete URLs on a fixed host and need no
	 * server-address lookup first.
	 */
	public final static String IDLogin = "https://app.cloudvault.example/idrivee/appjsp/IDELiteEVSLogin.jsp";

	public final static String IDLoginOld = "https://app.cloudvault.example/idrivee/appjsp/IDELiteLogin.jsp";

	public final static String IDSignUp = "https://app.cloudvault.example/idrivee/appjsp/IDELiteEVSFreeSingup.jsp";

	public final static String IDSyncAccountCheck = "https://app.cloudvault.example/idrivee/appjsp/IDELiteSyncAccountCheck.jsp";

	public final static String IDSyncAccountConfigure = "https://app.cloudvault.example/idrivee/appjsp/IDELiteSyncAccountConfigure.jsp";

	// EVS APIs
	public final static String IDGetServerAddress = "https://evs.cloudvault.example/sc/evs/getServerAddress";

	/**
	 * Same path as the server-address lookup above but on a separate host, so the two return
	 * answers from different services and callers choose between them.
	 */
	public final static String IDSyncGetServerAddress = "https://evs.cloudvaultsync.example/sc/evs/getServerAddress";

	public final static String IDRestore = "https://app.cloudvault.example/idrivee/appjsp/IDELiteRestore.jsp";

	/**
	 * Most relative entries from here start with "/sc/evs/" and carry no host; used alone they are
	 * not valid URLs.
	 */
	public final static String EVSTokenLogin = "/sc/evs/tokenLogin";

	public final static String EVSTrackInstaReport = "/sc/evs/trackInstagramImport";

	public final static String EVSTrackFbReport = "/sc/evs/trackFacebookImport";

	public final static String EVSImportFacebook = "/sc/evs/importFacebook";

	public final static String IDFacebookTwitterLikes = "https://app.cloudvault.example/idrivee/appjsp/IDLiteFBTWLike_getSpace.jsp";

	public final static String EVSDeleteInstaRequest = "/sc/evs/deleteInstagramRequest";

	public final static String EVSDeleteFacebookRequest = "/sc/evs/deleteFacebookRequest";

	/**
	 * EVSPutFileCall, EVSPostFileCall, EVSDataFiles, EVSUploadFile and EVSDownloadFile_old lack
	 * the "/sc" prefix, so they resolve to a different path tree on the same server than the
	 * "/sc/evs/" calls.
	 */
	public final static String EVSPutFileCall = "/evs/put";

	public final static String EVSPostFileCall = "/evs/postFile";

	public final static String EVSValidateAccount = "/sc/evs/validateAccount";

	public final static String EVSConfigureAccount = "/sc/evs/configureAccount";

	public final static String IDLink = "https://app.cloudvault.example/idrivee/appjsp/idriveLink.jsp";

	public final static String IDUnlink = "https://app.cloudvault.example/idrivee/appjsp/idriveUnlink.jsp";

	public final static String IDGetLinkStatusPNS = "https://app.cloudvault.example/idrivee/appjsp/idriveLinkStatus.jsp";

	/**
	 * Uses a different host from the surrounding app pages, so it stays reachable only under its
	 * own full URL.
	 */
	public final static String ID_CAPTURE_OS_VERSION = "https://www1.cloudvault.example/cgi-bin/update_mobile_user_device_info.cgi";

	public final static String IDUploadSummary = "https://app.cloudvault.example/idrivee/appjsp/IDBackupReportInput.jsp";

	public final static String IDForgotPassword = "https://app.cloudvault.example/idrivee/appjsp/IDELiteForgotPassword.jsp";

	public final static String EVSUpdateStar = "/sc/evs/updateStar";

	public final static String EVSRotate = "/sc/evs/rotate";

	public final static String EVSGetFileListProperties = "/sc/evs/getFileListProperties";

	public final static String IDReferralLink = "https://app.cloudvault.example/idrivee/appjsp/IDLiteReferralLink.jsp";

	public final static String IDGenerateShareEVS = "https://app.cloudvault.example/idrivee/appjsp/IDELiteGenerateShare_evs.jsp";

	public final static String IDValidateShareNew = "https://app.cloudvault.example/idrivee/appjsp/IDELiteValidateShare_New.jsp";

	public final static String IDAccountInfo = "https://app.cloudvault.example/idrivee/appjsp/IDELiteAccountInfo.jsp";

	public final static String IDEditPassword = "https://app.cloudvault.example/idrivee/appjsp/IDELiteEditPassword.jsp";

	public final static String IDUnShare = "https://app.cloudvault.example/idrivee/appjsp/IDELiteUnShare.jsp";

	public final static String IDShareWithMe = "https://app.cloudvault.example/idrivee/appjsp/IDEliteShareWithMeNew.jsp";

	public final static String IDShareHistory = "https://app.cloudvault.example/idrivee/appjsp/IDELiteShareHistory.jsp";

	public final static String IDManageDevices = "https://app.cloudvault.example/idrivee/appjsp/idriveDeviceList.jsp";

	public final static String IDEvsDeviceList = "https://app.cloudvault.example/idrivee/appjsp/IDEDeviceListNew.jsp";

	public final static String IDSendAppMail = "https://app.cloudvault.example/idrivee/appjsp/sendAppEmail.jsp";

	public final static String IDGenerateShareEVSCollab = "https://app.cloudvault.example/idrivee/appjsp/IDELiteGenerateShare_evs_collab.jsp";

	public final static String IDInAppCancel = "https://app.cloudvault.example/idrivee/appjsp/IDEInappCancel.jsp";

	public final static String IDValidateReceiptNew = "https://app.cloudvault.example/idrivee/appjsp/IDEValidateReceipt_new.jsp";

	public final static String IDDeleteShare = "https://app.cloudvault.example/idrivee/appjsp/IDELiteDeleteShare.jsp";

	public final static String IDBackupReport = "https://app.cloudvault.example/idrivee/appjsp/IDBackupReport.jsp";

	/**
	 * These two entries, and the two account-token entries below, live on another fixed host than
	 * the app pages.
	 */
	public final static String ID_GCM_REGISTER_DEVICE = "https://www.cloudvault.example/idrive/registerDevice";

	public final static String ID_Desktop_Share = "https://www.cloudvault.example/idrive/home/validateDesktopShare";

	/**
	 * Ends with "?token=", so callers append the token value directly; nothing here encodes it.
	 */
	public final static String IDLoginLegacyAccounts = "https://www.cloudvault.example/idrive/mobile/m_loginValidate?token=";

	public final static String IDLoginOldAccounts = "https://www.cloudvault.example/idrive/desktop/getToken";

	public final static String EVSSearchFilesCall = "/sc/evs/searchFiles";

	public final static String EVSSearchMobilePhotos = "/sc/evs/searchMobilePhotos";

	public final static String EVSGetProperties = "/sc/evs/getProperties";

	public final static String EVSGetVersions = "/sc/evs/getVersions";

	public final static String EVSCheckUploadedSize = "/sc/evs/checkUploadedSize";

	public final static String EVSGetUploadID = "/sc/evs/getUploadID";

	public final static String EVSGetStreamToken = "/sc/evs/getStreamToken";

	public final static String EVSGetMD5Tree = "/sc/evs/getMD5Tree";

	public final static String EVSGetMD5List = "/sc/evs/getMD5List";

	public final static String EVSIfFileFolderExists = "/sc/evs/isFileFolderExists";

	public final static String EVSCreateFolderMultiple = "/sc/evs/createFolderMultiple";

	public final static String EVSCreateFolder = "/sc/evs/createFolder";

	public final static String EVSRenameFileFolder = "/sc/evs/renameFileFolder";

	public final static String EVSGetThumbnail = "/sc/evs/getThumbnail";

	public final static String EVSMove = "/sc/evs/move";

	public final static String EVSDeleteFile = "/sc/evs/deleteFile";

	public final static String EVSCopyPasteFileFolder = "/sc/evs/copyPasteFileFolder";

	/**
	 * Points at a JSP page under the server's "/sc/evs/jsp/" tree, unlike the other relative
	 * entries, which are plain call paths.
	 */
	public final static String IDGetPrivateXML = "/sc/evs/jsp/EVSLiteGetXml_async.jsp";

	public final static String EVSBrowseFolderCall = "/sc/evs/browseFolder";

	public final static String EVSDownloadFile = "/sc/evs/downloadFile";

	public final static String EVSGetInstaData = "/sc/evs/importInstagramData";

	public final static String EVSDownloadFile_old = "/evs/downloadFile";

	public final static String EVSDataFiles = "/evs/datafiles";

	public final static String EVSUploadFile = "/evs/uploadFile";

	public final static String EVSValidatePvtKey = "/sc/evs/validatePvtKey";

	public final static String IDPeopleEnabledStatus = "https://app.cloudvault.example/idrivee/appjsp/IDFRStatus.jsp";

	/**
	 * Relative like the EVS paths but under "/pns/", so it needs the same server-name prefix.
	 */
	public final static String pnsBroadCast = "/pns/broadcast";

	/**
	 * This allocation path sits under "/evs/face/", while the other face paths share their own
	 * versioned prefix; both still need a host in front.
	 */
	public final static String faceAllocateServer = "/evs/face/allocateServer";

	public final static String faceTag = "/idrive/face/v1/tag_api";

	public final static String faceSearch = "/idrive/face/v1/search_api";

	public final static String faceFourThumbnails = "/idrive/face/v1/latest_four_thumbnail_api";

	public final static String faceDelete = "/idrive/face/v1/delete_api";

	public final static String faceClustering = "/idrive/face/v1/face_clustering_api";

	public final static String faceThumbnail = "/idrive/face/v1/thumbnail_api";

	/**
	 * Has no directory prefix at all, so whatever base the caller puts in front must supply the
	 * full path up to it.
	 */
	public final static String faceUpdateFilesToDownload = "/updateFilesToDownload";

	public final static String faceMerge = "/idrive/face/v1/same_different_thumbnails";

	public final static String EVSUpdateNickName = "/sc/evs/updateNickname";

	// dedup

	public final static String EVSCreateBucket = "/sc/evs/createBucket";

	public final static String ID_DEDUP_DEVICE_LIST = "/sc/evs/listDevices";

	public final static String URL_TO_UPDATE_UNIQUE_ID_WITH_AD_ID_DEDUP = "/sc/evs/updateUid";

	// Two factor authentication

	public final static String IDSendOTP = "https://app.cloudvault.example/idrive/twofa/sendOTP";

	public final static String IDVerifyOTP = "https://app.cloudvault.example/idrive/twofa/verifyOTP";

	/**
	 * A full URL on the fixed app host, unlike ID_DEDUP_DEVICE_LIST above, which is a path on the
	 * account server.
	 */
	public final static String IDLsitDedupDevices = "https://app.cloudvault.example/idrivee/appjsp/IDEVSDedupDevices.jsp";

}
