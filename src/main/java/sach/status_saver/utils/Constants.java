/*
 * Holds values shared across the app: file name prefixes, notification ids and channels,
 * extensions, intent keys, UI strings, and three process-wide lists. Every field is public static
 * and not final, so any class can reassign it, and the change is seen everywhere until the process
 * ends. The receivers match status files against the extension strings by substring, and FileUtils
 * builds saved file names from the prefixes and dateFormatPattern. The lists live only in memory
 * and are empty again after a process restart.
 */
package sach.status_saver.utils;

import java.util.ArrayList;

import sach.status_saver.model.MediaItem;
import sach.status_saver.model.SavedRecord;
import sach.status_saver.model.StatusEntry;

/**
 * Contains all constant values and strings used throughout the application.
 * Includes file extensions, URLs, keys, and configuration values.
 */
public final class Constants 
{
    // File Prefixes
    public static String imageFilePrefix = "wa_status";
    /**
     * Image and video copies share this prefix, so saved files are told apart only by extension.
     */
    public static String videoFilePrefix = "wa_status";
    
    // App Links
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=sach.status_saver";
    /**
     * This is built once at class load, so later changes to playStoreUrl do not change this
     * message.
     */
    public static String shareMessage = "Download WhatsApp status of your friends and family using this App " + playStoreUrl;
    
    // Notification IDs
    public static int defaultNotificationId = 0;
    /**
     * Images, videos and auto-save use ids 1, 2 and 3. Distinct ids let their notices coexist,
     * while reusing one id replaces that kind's earlier notice.
     */
    public static int imageNotificationId = 1;
    public static int videoNotificationId = 2;
    public static int savedNotificationId = 3;
    
    // Date Formatting
    public static String dateFormatPattern = "yyyyMMddHHmmssSSS";
    
    // Folder Paths and Extensions
    public static String cameraFolderSuffix = "/Camera/";
    /**
     * Extensions include the leading dot and are lowercase; the receivers' substring tests are
     * case-sensitive against these values.
     */
    public static String jpgExtension = ".jpg";
    public static String pngExtension = ".png";
    public static String jpegExtension = ".jpeg";
    public static String mp4Extension = ".mp4";
    public static String threeGpExtension = ".3gp";
    public static String gifExtension = ".gif";
    public static String emptyPath = "";
    
    public static String whatsAppPackage = "com.whatsapp";
    public static String imagePositionKey = "imgposition";
    public static String videoPositionKey = "videoposition";
    
    public static String fromAllStatusKey = "FromAllStatus";
    public static String videoDownloadTitle = "Video Download";
    public static String shareOnTitle = "Share On";
    public static String videoMimeType = "video/*";
    public static String imageMimeType = "image/*";
    public static String whatsAppMissingMessage = "Whatsapp is not installed";
    public static String shareImageTitle = "Share Image";
    public static String imageDownloadTitle = "Image Download";
    public static String settingsTitle = "Settings";
    
    // Notification Channels
    public static String mainChannelId = "mainid";
    public static String mainChannelName = "mainchannelname";
    /**
     * Image alerts use defaultChannelId, video alerts use channelId, and auto-save alerts use
     * saveChannelId, so each kind has a channel of its own.
     */
    public static String channelId = "channelid";
    public static String channelName = "channelname";
    public static String channelDescription = "YOUR_NOTIFICATION_CHANNEL_DISCRIPTION";
    public static String videoPathKey = "videopath";
    public static String videoNameKey = "videoname";
    public static String saveChannelId = "saveid";
    public static String saveChannelName = "savename";
    public static String autoSavedMessage = "Status Auto saved";
    
    // Default Channel
    public static String defaultChannelId = "default_channel";
    public static String defaultChannelName = "Default";
    
    // Media item lists
    public static ArrayList<MediaItem> imageList = new ArrayList<>();
    public static ArrayList<StatusEntry> videoList = new ArrayList<>();
    public static ArrayList<SavedRecord> savedRecords = new ArrayList<>();
}
