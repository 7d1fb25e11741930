package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.dordero.android.idriveonline.upload.OtherFilesUploadActivity;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the backup types, each row with a checkbox and a count text. Also acts as a loader
 * callback for cursors and a callback for GetTokenTask.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>,
	GetTokenTask.GetTokenTaskInterface 
{

	
	Button oSelectAll;

	BackupAllAdapter oBackupAllAdapter;
	/**
	 * The counters are static, so they are shared by all instances. itemCount goes up or down by
	 * one per toggle and is never reset or bounded here.
	 */
	public static int itemCount=0;
	public  static int selectAllCount=0;
	ListView olistView;
	int fileCount=0;
	/**
	 * isTaskCalled is only read and reset here, on the other-files uncheck path.
	 */
	boolean isTaskCalled=false;
	int filecount=0;
	CheckBox checkBox = null;
	ImageView imageview = null;
	private ArrayList<String> allFiles = new ArrayList<>();
	boolean isSelectall = false;
	

	TextView waitingText = null;
	TextView waitingText_Otherfiles=null;
	ProgressBar loaingIcon= null;
	
	/**
	 * Toggles the backup selection of the list row whose content description matches the given type
	 * and refreshes its count text.
	 */
	public void onCheckboxClick(String Type) {
		
		// getChildCount covers only the rows currently laid out, so a type whose row is scrolled
		// off screen is not toggled by this call.
		int count = olistView.getChildCount();
		// Mode 0 is private mode. The schedule status is read once per call.
		SharedPreferences settings = getSharedPreferences("IDrivePrefFile",
				0);
		String ScheduleStatus = settings.getString("schedulestatus", "");
		
		for (int i = 0; i < count; i++) {
			try
			{
				View v = olistView.getChildAt(i);
				// Rows are matched by content description, not by position. Any exception thrown
				// while handling a row is caught below, and the loop moves on to the next row.
				if(v.getContentDescription().equals(Type))
				{
					if (v != null) {
						waitingText = (TextView) v.findViewById(R.id.waitingText);
						checkBox = (CheckBox) v.findViewById(R.id.checkbox);
						loaingIcon = (ProgressBar) v.findViewById(R.id.progressBar2);
						imageview = (ImageView) v.findViewById(R.id.imageView1);
					}
					// Every type branch ends in a break, so at most one row is toggled per call.
					if (Type.equalsIgnoreCase(getResources().getString(2131165880)) ) 
					{
						// Unchecking needs the box to be both checked and visible. A checked but
						// hidden box falls through to the checking path instead.
						if (checkBox.isChecked() && checkBox.getVisibility()==View.VISIBLE) {
							UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),"2","3");
							--itemCount;
							checkBox.setChecked(false);
							oBackupAllAdapter.oCheckeditems.remove(Utility.getidFor_backupAll(Type));
							onBackupNowButtonChangeColor();
							waitingText.setText("");
							waitingText.setVisibility(View.VISIBLE);
						} 
						else  if(!ScheduleStatus.equalsIgnoreCase("started"))
						{
							checkBox.setChecked(true);
							oBackupAllAdapter.oCheckeditems.put(Utility.getidFor_backupAll(Type),Type);
							itemCount++;
							onBackupNowButtonChangeColor();
	
							int Appscount = 0;
	
							PackageManager pm = getApplicationContext().getPackageManager();
							List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
							// Appscount ends up as the number of installed applications.
							for (ApplicationInfo pckg : list) {
								
								pckg.sourceDir.substring(pckg.sourceDir.lastIndexOf("/") + 1);
								Appscount++;
							}
							// The per-user preferences may hold a stored count. Null means show
							// the live count. "0" means pick a message by whether any items exist.
							// Any other value is shown as stored, so "12" becomes "12" followed by
							// the suffix resource.
							SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
							String appCount = usernamesettings.getString("appscountnotprotected", null);
							if(appCount == null )
							{
								UtilityBackupAll.settext_Type(getResources().getString(2131165880), (Appscount+getResources().getString(2131165633)));
								waitingText.setText(Appscount+getResources().getString(2131165633));
							}else if(appCount.equalsIgnoreCase("0"))
							{
								if(Appscount > 0)
								{
									UtilityBackupAll.settext_Type(getResources().getString(2131165880), getResources().getString(2131165901));
									waitingText.setText(2131165901);
								}
								else
								{
									UtilityBackupAll.settext_Type(getResources().getString(2131165880), getResources().getString(2131165296));
									waitingText.setText(2131165296);
								}
							}else
							{
								UtilityBackupAll.settext_Type(getResources().getString(2131165880), (appCount+getResources().getString(2131165633)));
								waitingText.setText(appCount+getResources().getString(2131165633));
							}
							waitingText.setVisibility(View.VISIBLE);
						}
						break;
					} 
					else if (Type.equalsIgnoreCase(getResources().getString(2131165882)) ) {
						
						if (checkBox.isChecked()&& checkBox.getVisibility()==View.VISIBLE) {
							// The first argument to DeletefromUploadDB differs per type: "0"
							// photos, "1" videos, "2" apps, "3" other files, "4" music. The second
							// argument is always "3".
							UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),"4","3");
							checkBox.setChecked(false);
							--itemCount;
							oBackupAllAdapter.oCheckeditems.remove(Utility.getidFor_backupAll(Type));
							onBackupNowButtonChangeColor();
							waitingText.setText("");
							waitingText.setVisibility(View.VISIBLE);
						} else {
							oBackupAllAdapter.oCheckeditems.put(Utility.getidFor_backupAll(Type),Type);
							checkBox.setChecked(true);
							++itemCount;
							onBackupNowButtonChangeColor();
	
							SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
							String musicCount = usernamesettings.getString("musiccountnotprotected", null);
							if(musicCount == null)
							{
								int musicFileCount = UtilityBackupAll.getMusicFilesCount(getApplicationContext());
								UtilityBackupAll.settext_Type(getResources().getString(2131165882), (musicFileCount+getResources().getString(2131165634)));
								waitingText.setText(musicFileCount+getResources().getString(2131165634));
								waitingText.setVisibility(View.VISIBLE);
							}else if(musicCount.equalsIgnoreCase("0"))
							{
								Cursor c = UtilityBackupAll.getCursorForMusic(getApplicationContext());
								if (c.getCount() >0)
								{
									UtilityBackupAll.settext_Type(getResources().getString(2131165882), getResources().getString(2131165903));
									waitingText.setText(2131165903);
								}
								else
								{
									UtilityBackupAll.settext_Type(getResources().getString(2131165882), getResources().getString(2131165909));
									waitingText.setText(2131165909);
								}
							}else
							{
								UtilityBackupAll.settext_Type(getResources().getString(2131165882), (musicCount+getResources().getString(2131165634)));
								waitingText.setText(musicCount+getResources().getString(2131165634));
							}
	
						}
						waitingText.setVisibility(View.VISIBLE);
						break;
					} 
					else if (Type.equalsIgnoreCase(getResources().getString(2131165881)) ) {
	
						waitingText_Otherfiles = (TextView) v.findViewById(R.id.waitingText);
						// OtherFilesTask is constructed on both check and uncheck, before the
						// checkbox state is read.
						new OtherFilesTask(BackupallActivtiy.this,Type);
						if (checkBox.isChecked()&& checkBox.getVisibility()==View.VISIBLE) {
							checkBox.setChecked(false);
							--itemCount;
							oBackupAllAdapter.oCheckeditems.remove(Utility.getidFor_backupAll(Type));
							onBackupNowButtonChangeColor();
							UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),"3","3");
							UtilityBackupAll.clearOtherfilesList();
							UtilityBackupAll.clearOtherfilesFromAccessRestore();
							waitingText_Otherfiles.setText("");
							waitingText_Otherfiles.setVisibility(View.VISIBLE);
							filecount=0;
							allFiles.size();
	
							// Both paths set selectAllCount to 4 and call isUplaodCalled. Only the
							// path after a task call clears allFiles and resets isTaskCalled. The
							// other path sets the check/uncheck value to 2.
							if(isTaskCalled)
							{
								allFiles.clear();
								selectAllCount=4;
								UtilityBackupAll.setSelectAllCountfromBackupAll(selectAllCount);
								allFiles.size();
								isTaskCalled=false;
								OtherFilesUploadActivity.isUplaodCalled();
							}
							else
							{
								int mCheckunchek=2;
								UtilityBackupAll.setCheckUncheck(mCheckunchek);
								selectAllCount=4;
								UtilityBackupAll.setSelectAllCountfromBackupAll(selectAllCount);
								OtherFilesUploadActivity.isUplaodCalled();
							}
							
						} 
						else {
	
							checkBox.setChecked(true);
							++itemCount;
							oBackupAllAdapter.oCheckeditems.put(Utility.getidFor_backupAll(Type),Type);
	
							// Checking other files sets selectAllCount to 3, while unchecking sets
							// it to 4. Either value is passed on to UtilityBackupAll.
							selectAllCount=3;
							UtilityBackupAll.setSelectAllCountfromBackupAll(selectAllCount);
							
							// Below HONEYCOMB no document count is computed. The row shows the
							// stored count if present, otherwise "All".
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							{
								String size;
								try
								{
									SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
									String fileCount = usernamesettings.getString("otherfilescountnotprotected", null);
									if(fileCount == null)
									{
										size = UtilityBackupAll.getCountForAllDocFiles(getApplicationContext()).size()+"";
										UtilityBackupAll.settext_Type(getResources().getString(2131165881), (size+getResources().getString(2131165635)));
									}else if(fileCount.equalsIgnoreCase("0"))
									{
										if(UtilityBackupAll.getCountForAllDocFiles(getApplicationContext()).size() > 0)
										{
											UtilityBackupAll.settext_Type(getResources().getString(2131165881), getResources().getString(2131165904));
											waitingText_Otherfiles.setText(2131165904);
										}else
										{
											UtilityBackupAll.settext_Type(getResources().getString(2131165881), getResources().getString(2131165295));
											waitingText_Otherfiles.setText(2131165295);
										}
									}else
									{
										UtilityBackupAll.settext_Type(getResources().getString(2131165881), (fileCount+getResources().getString(2131165635)));
										waitingText_Otherfiles.setText(fileCount+getResources().getString(2131165635));
									}
									
								}catch (Exception e) 
								{
									size = "All";
									UtilityBackupAll.settext_Type(getResources().getString(2131165881), (size+getResources().getString(2131165635)));
									waitingText_Otherfiles.setText(size+getResources().getString(2131165635));
								}
								
							} else
							{
								String size = "All";
								SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
								String fileCount = usernamesettings.getString("otherfilescountnotprotected", null);
								if(fileCount != null){
									size = fileCount;
								}
								UtilityBackupAll.settext_Type(getResources().getString(2131165881), (size+getResources().getString(2131165635)));
								waitingText_Otherfiles.setText(size+getResources().getString(2131165635));
							}
	
							// allFiles is passed to UtilityBackupAll every time other files are
							// checked.
							UtilityBackupAll.setOtherfilesListNew(allFiles);
							
							
							// This re-enables and reshows the checkbox and image even if they were
							// disabled or hidden before.
							checkBox.setEnabled(true);
							imageview.setEnabled(true);
							checkBox.setVisibility(View.VISIBLE);
							checkBox.setChecked(true);
							
							onBackupNowButtonChangeColor();
							
							waitingText_Otherfiles.setVisibility(View.VISIBLE);
						}
						
						break;
					} 
					else if (!waitingText.getText().equals(getResources().getString(2131165867))) 
					{
	
						if (checkBox.isChecked() && checkBox.getVisibility()==View.VISIBLE) 
						{
							// Any type other than photos is treated as videos in this branch.
							if (Type.equalsIgnoreCase(getResources().getString(2131165875)))
							{
								// The id list is cleared before the pending upload entries for the
								// type are deleted.
								UtilityBackupAll.clearPhotosidList();
								UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),"0","3");
								}
							else 
							{

								UtilityBackupAll.clearVideosidList();
								UtilityBackupAll.DeletefromUploadDB(getApplicationContext(),"1","3");

							}
							
							checkBox.setChecked(false);
							--itemCount;
							oBackupAllAdapter.oCheckeditems.remove(Utility.getidFor_backupAll(Type));
							onBackupNowButtonChangeColor();
							waitingText.setText("");
							waitingText.setVisibility(View.VISIBLE);
							
						} 
						else
						{
							if(!ScheduleStatus.equalsIgnoreCase("started"))
							{
								
								checkBox.setChecked(true);
								++itemCount;
								oBackupAllAdapter.oCheckeditems.put(Utility.getidFor_backupAll(Type),Type);
								onBackupNowButtonChangeColor();
								
								if (Type.equalsIgnoreCase(getResources().getString(2131165875))) 
								{
									
									Cursor c = null;
									int photoCount = 0;
									SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
									String phCount = usernamesettings.getString("photoscountnotprotected", null);
									if(phCount == null)
									{
										c = UtilityBackupAll.getCursorForPhotos(getApplicationContext());
										if(c != null)
										{
											photoCount =c.getCount();
											c.close();
										}
										UtilityBackupAll.settext_Type(getResources().getString(2131165875), (photoCount+getResources().getString(2131165636)));
										// The row text is the count, a space and the type label,
										// for example "25 " plus the label. The text stored
										// through settext_Type uses a separate suffix resource
										// instead.
										waitingText.setText(photoCount+" "+getResources().getString(2131165875));
									}else if(phCount.equalsIgnoreCase("0"))
									{
										c = UtilityBackupAll.getCursorForPhotos(getApplicationContext());
										if (c.getCount() >0)
										{
											UtilityBackupAll.settext_Type(getResources().getString(2131165875), getResources().getString(2131165900));
											waitingText.setText(2131165900);
										}
										else 
										{
											UtilityBackupAll.settext_Type(getResources().getString(2131165875), getResources().getString(2131165297));
											waitingText.setText(2131165297);
										}
									}else
									{
										UtilityBackupAll.settext_Type(getResources().getString(2131165875), (phCount+getResources().getString(2131165636)));
										waitingText.setText(phCount+" "+getResources().getString(2131165875));
									}
								} 
								else 
								{
	
									SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
									Cursor c = null;
									int videoCount = 0;
									// Videos follow the same null, "0" and stored-count rules as
									// photos, using their own preference key and resources.
									String fileCount = usernamesettings.getString("videoscountnotprotected", null);
									if(fileCount == null)
									{
										c = UtilityBackupAll.getCursorForVideos(getApplicationContext());
										if(c != null)
										{
											videoCount = c.getCount();
											c.close();
										}	
										UtilityBackupAll.settext_Type(getResources().getString(2131165876), (videoCount+getResources().getString(2131165637)));
										waitingText.setText(videoCount+" "+getResources().getString(2131165876));
							
									}else if(fileCount.equalsIgnoreCase("0"))
									{
										c = UtilityBackupAll.getCursorForVideos(getApplicationContext());
										if (c.getCount() >0)
										{
											UtilityBackupAll.settext_Type(getResources().getString(2131165876), getResources().getString(2131165906));
											waitingText.setText(2131165906);
										}
										else 
										{
											UtilityBackupAll.settext_Type(getResources().getString(2131165876), getResources().getString(2131165907));
											waitingText.setText(2131165907);
										}
									}else
									{
										UtilityBackupAll.settext_Type(getResources().getString(2131165876), (fileCount+getResources().getString(2131165637)));
										waitingText.setText(fileCount+" "+getResources().getString(2131165876));
									}
								}
								waitingText.setVisibility(View.VISIBLE);
							}
						}
	
					}
					
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
		
		// all nine backup types checked
		if (oBackupAllAdapter.oCheckeditems.size() == 9) 
		{
			// Select-all state is taken from the size of the adapter's checked map after the loop,
			// whether or not any row matched.
			isSelectall = true;
			oSelectAll.setText(2131165450);
		} 
		else 
		{
			isSelectall = false;
			oSelectAll.setText(2131165449);
		}
		// This redraws rows from the adapter's checked map, which was updated alongside each
		// checkbox above.
		oBackupAllAdapter.notifyDataSetChanged();
	}
}
