package com.dordero.android.idriveonline.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ArrayListContainer used to maintain all the arraylists which used to display the thumb files(or image's) from all modules
 */
public class ArrayListContainer {

    /**
     * All lists are static, so they are shared across every screen in the process and are lost
     * when the process ends.
     */
    static ArrayList<FileInfo> searchfilesWithThumb = null;
    //arraylist, used to load jpeg,png,bmp etc images in gallery module
    static ArrayList<FileInfo> galleryfilesWithThumb = null;
    //arraylist, used to load thumb files in sync module
    static ArrayList<FileInfo> syncfilesWithThumb = null;
    //arraylist, used to load thumb files in favorite module
    static ArrayList<FileInfo> favfilesWithThumb = null;
    //arraylist, used to load thumb files in offline module
    static ArrayList<FileInfo> offlinefilesWithThumb = null;
    //arraylist, used to load files without thumb in offline module
    static ArrayList<OtherFileInfo> offlinefilesWithOutThumb = null;

    static ArrayList<FileInfo> sharefilesWithThumb = null;

    static ArrayList<FileInfo> pagerViewfilesWithThumb = null;

    static ArrayList<ShareInfo> filesForShare = null;

    /**
     * Package-private with no accessor in this class. Only clear() touches it here.
     */
    static ArrayList<BucketItem> listBucketNames = null;

    static ArrayList<HashMap<String, String>> filesForMove = null;

    //maintains the selected item list, to perform a batch delete
    static ArrayList<Integer> deletedIndexes = null;
    /**
     * Indexes of items whose star was removed, kept in the same way as deletedIndexes.
     */
    static ArrayList<Integer> starRemovedIndexes = null;

    static ArrayList<Integer> offlineRemovedIndexes = null;

    /**
     * Every setter stores the caller's list itself. Passing null makes the matching getter create
     * a fresh empty list on its next call.
     */
    public static void setdeletedIndexes(ArrayList<Integer> mylist) {
        deletedIndexes = mylist;
    }

    public static void setStarRemovedIndexes(ArrayList<Integer> removedlist) {
        starRemovedIndexes = removedlist;
    }

    public static void setOfflineRemovedIndexes(ArrayList<Integer> removedlist) {
        offlineRemovedIndexes = removedlist;
    }


    /**
     * Every getter creates the list on first use and never returns null. The stored instance is
     * returned, so changes made by one caller are seen by all others.
     */
    public static ArrayList<Integer> getdeletedIndexes() {
        if (deletedIndexes == null)
            deletedIndexes = new ArrayList<Integer>();

        return deletedIndexes;
    }

    public static ArrayList<Integer> getStarRemovedIndexes() {
        if (starRemovedIndexes == null)
            starRemovedIndexes = new ArrayList<Integer>();

        return starRemovedIndexes;
    }

    public static ArrayList<Integer> getOfflineRemovedIndexes() {
        if (offlineRemovedIndexes == null)
            offlineRemovedIndexes = new ArrayList<Integer>();

        return offlineRemovedIndexes;
    }

    public static void setPagerViewFilesWithThumb(ArrayList<FileInfo> mylist) {
        pagerViewfilesWithThumb = mylist;
    }

    public static ArrayList<FileInfo> getPagerViewFilesWithThumb() {
        if (pagerViewfilesWithThumb == null)
            pagerViewfilesWithThumb = new ArrayList<FileInfo>();

        return pagerViewfilesWithThumb;
    }

    public static void setFilesForShare(ArrayList<ShareInfo> mylist) {
        filesForShare = mylist;
    }

    public static ArrayList<ShareInfo> getFilesForShare() {
        if (filesForShare == null)
            filesForShare = new ArrayList<ShareInfo>();

        return filesForShare;
    }

    public static void setFilesForMove(ArrayList<HashMap<String, String>> mylist) {
        filesForMove = mylist;
    }

    public static ArrayList<HashMap<String, String>> getFilesForMove() {
        if (filesForMove == null)
            filesForMove = new ArrayList<HashMap<String, String>>();

        return filesForMove;
    }
    /**
     * Updating search arraylist
     *
     * @param mylist arraylist for search files
     */
    public static void setSearchFilesWithThumb(ArrayList<FileInfo> mylist) {
        searchfilesWithThumb = mylist;
    }

    /**
     * @return arraylist of search files
     */
    public static ArrayList<FileInfo> getSearchFilesWithThumb() {
        if (searchfilesWithThumb == null)
            searchfilesWithThumb = new ArrayList<FileInfo>();

        return searchfilesWithThumb;
    }

    public static void setGalleryFilesWithThumb(ArrayList<FileInfo> mylist) {
        galleryfilesWithThumb = mylist;
    }

    /**
     * @return arraylist of gallery view mode files
     */
    public static ArrayList<FileInfo> getGalleryFilesWithThumb() {
        if (galleryfilesWithThumb == null)
            galleryfilesWithThumb = new ArrayList<FileInfo>();

        return galleryfilesWithThumb;
    }

    public static void setSyncFilesWithThumb(ArrayList<FileInfo> mylist) {
        syncfilesWithThumb = mylist;
    }


    public static ArrayList<FileInfo> getSyncFilesWithThumb() {
        if (syncfilesWithThumb == null)
            syncfilesWithThumb = new ArrayList<FileInfo>();

        return syncfilesWithThumb;
    }

    public static void setFavFilesWithThumb(ArrayList<FileInfo> mylist) {
        favfilesWithThumb = mylist;
    }

    public static ArrayList<FileInfo> getFavFilesWithThumb() {
        if (favfilesWithThumb == null)
            favfilesWithThumb = new ArrayList<FileInfo>();

        return favfilesWithThumb;
    }

    public static void setShareFilesWithThumb(ArrayList<FileInfo> mylist) {
        sharefilesWithThumb = mylist;
    }

    public static ArrayList<FileInfo> getShareFilesWithThumb() {
        if (sharefilesWithThumb == null)
            sharefilesWithThumb = new ArrayList<FileInfo>();

        return sharefilesWithThumb;
    }

    public static void setOfflineFilesWithThumb(ArrayList<FileInfo> mylist) {
        offlinefilesWithThumb = mylist;
    }

    public static ArrayList<FileInfo> getOfflineFilesWithThumb() {
        if (offlinefilesWithThumb == null)
            offlinefilesWithThumb = new ArrayList<FileInfo>();

        return offlinefilesWithThumb;
    }

    public static void setOfflineFilesWithOutThumb(ArrayList<OtherFileInfo> mylist) {
        offlinefilesWithOutThumb = mylist;
    }

    public static ArrayList<OtherFileInfo> getOfflineFilesWithOutThumb() {
        if (offlinefilesWithOutThumb == null)
            offlinefilesWithOutThumb = new ArrayList<OtherFileInfo>();

        return offlinefilesWithOutThumb;
    }

    /**
     * clear the search, gallery, favorite and bucket name lists
     */
    public static void clear() {
        // Lists are emptied in place, so anyone holding the same reference sees them empty. The
        // sync, share, offline, pager, share-info, move and index lists are left unchanged.
        try {
            // Any of these four that is still null is skipped, and the others are still emptied.
            if (searchfilesWithThumb != null) searchfilesWithThumb.clear();
            if (galleryfilesWithThumb != null) galleryfilesWithThumb.clear();
            if (favfilesWithThumb != null) favfilesWithThumb.clear();
            if (listBucketNames != null) listBucketNames.clear();
        } catch (Exception e) {
        }

    }

}
