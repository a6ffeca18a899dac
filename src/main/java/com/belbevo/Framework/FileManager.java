package com.belbevo.Framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * 
 * Description: 工具類，跟檔案操作有關。
 * 
 */
public class FileManager
{
	/**
	 * Log tag used only by the Log.e calls in the external-storage save methods. The other paths
	 * report through LogManager.
	 */
	public static String DEBUG_TAG = "▉" + FileManager.class.getSimpleName();
	
	/** 取得 TotalMemory , MB */
	static public int TotalMemory() // 總容量
	{
		// Measures the partition that holds Environment.getRootDirectory(), not the app's data or
		// external storage.
		StatFs fs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		// Bytes are divided by 1048576 (1024 × 1024) and truncated to whole MB. For example, 2048
		// blocks of 4096 bytes is 8388608 bytes, or 8 MB.
		return (int) ((long) fs.getBlockCount() * fs.getBlockSize() / 1048576);
	}
	
	/** 取得 FreeMemory , MB */
	static public int FreeMemory() // 可用容量
	{
		StatFs fs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		return (int) ((long) fs.getAvailableBlocks() * fs.getBlockSize() / 1048576);
	}
	
	/** 取得 BusyMemory , MB */
	static public int BusyMemory() // 使用容量
	{
		StatFs fs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		// Total and free are each truncated to MB before subtracting. The result can differ by 1
		// MB from truncating the exact byte difference.
		int iTotal = (int) ((long) fs.getBlockCount() * fs.getBlockSize() / 1048576);
		int iFree = (int) ((long) fs.getAvailableBlocks() * fs.getBlockSize() / 1048576);
		int iBusy = iTotal - iFree;
		return iBusy;
	}
	
	/**
	 * Description: 將byte array資料寫入Device Internal Storage<br/>
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的 byte array
	 * @return true儲存成功，false儲存失敗
	 */
	public static boolean saveByteArrayToInternalStorage(Activity context, String filename,
		byte[] bytes)
	{
		// bytes must not be null, because bytes.length is read before any file is opened.
		return saveByteArrayToInternalStorage(context, filename, bytes, 0, bytes.length);
	}
	
	/**
	 * Description: 將byte array資料寫入Device Internal Storage from offset to length<br/>
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的 byte array
	 * @param offset
	 *            offset
	 * @param length
	 *            length
	 * @return true儲存成功，false儲存失敗
	 */
	public static boolean saveByteArrayToInternalStorage(Activity context, String filename,
		byte[] bytes, int offset, int length)
	{
		try
		{
			// MODE_PRIVATE creates the file or replaces an existing one of the same name in the
			// app's private files directory.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(bytes, offset, length);
			fos.close();
			LogManager.FrameworkLog(FileManager.class,
				String.format("saveInternalStorageData [%s] OK.", filename));
			return true;
		}
		catch (FileNotFoundException e)
		{
			LogManager.FrameworkLog(FileManager.class,
				String.format("saveInternalStorageData [%s] failed. File not found.", filename));
		}
		catch (IOException e)
		{
			LogManager.FrameworkLog(FileManager.class,
				String.format("saveInternalStorageData [%s] failed. IO exception:%s", filename,
					e.toString()));
		}
		return false;
	}
	
	/**
	 * Description: 從Device Internal Storage讀取檔案並回傳byte array<br/>
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲讀取的檔名
	 * @return byte array of data
	 */
	public static byte[] loadByteArrayFromInternalStorage(Activity context, String filename)
	{
		try
		{
			FileInputStream fis = context.openFileInput(filename);
			// For a local file, available() gives the remaining byte count, which is used as the
			// whole file size. An empty file yields a zero-length array, not null.
			byte[] buffer = new byte[fis.available()];
			// read until the buffer is full or the stream ends
			int offset = 0;
			int count;
			while (offset < buffer.length
				&& (count = fis.read(buffer, offset, buffer.length - offset)) != -1)
				offset += count;
			fis.close();
			LogManager.FrameworkLog(FileManager.class,
				String.format("loadByteArrayFromInternalStorage [%s] OK", filename));
			return buffer;
		}
		catch (FileNotFoundException e)
		{
			LogManager.FrameworkLog(FileManager.class,
				String.format("loadByteArrayFromInternalStorage [%s] failed. File not found.",
					filename));
		}
		catch (IOException e)
		{
			LogManager.FrameworkLog(FileManager.class,
				String.format("loadByteArrayFromInternalStorage [%s] failed. IO exception:%s",
					filename, e.toString()));
		}
		// null means only that the file is missing or reading failed.
		return null;
	}
	
	/**
	 * Description: 將byte array圖檔儲存至Device Internal Storage中 ， File Format為PNG
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的圖檔byte array
	 * @return 是否成功
	 */
	public static boolean saveBitmapToInternalStorage(Activity context, String filename, byte[] bytes)
	{
		return saveBitmapToInternalStorage(context, filename, bytes, 0, bytes.length);
		
	}
	
	/**
	 * Description: 將byte array圖檔儲存至Device Internal Storage中 ， File Format為PNG
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的圖檔byte array
	 * @param offset
	 *            byte array offset
	 * @param length
	 *            byte array length
	 * @return 是否成功
	 */
	public static boolean saveBitmapToInternalStorage(Activity context, String filename,
		byte[] bytes, int offset, int length)
	{
		boolean bStatus = false;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class,
				"saveBitmapToInternalStorage failed, filename can not be null.");
		}
		else
		{
			try
			{
				// Undecodable bytes give a null Bitmap. The save and the recycle then fail, and
				// the catch returns false.
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, offset, length);
				bStatus = saveBitmapToInternalStorage(context, filename, bmp);
				// The decoded bitmap belongs to this method and is freed once written, so callers
				// never see it.
				bmp.recycle();
			}
			catch (Exception e)
			{
				LogManager.FrameworkLog(FileManager.class,
					String
						.format("saveBitmapToInternalStorage [%s] failed. Exception:%s", filename, e.toString()));
			}
		}
		return bStatus;
	}
	
	/**
	 * Description: 將Bitmap圖檔儲存至Device Internal Storage中 ， File Format為PNG
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲儲存的檔名
	 * @param bitmap
	 *            欲儲存的圖檔Bitmap
	 * @return 是否成功
	 */
	public static boolean saveBitmapToInternalStorage(Activity context, String filename, Bitmap bitmap)
	{
		boolean bStatus = false;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class,
				"saveBitmapToInternalStorage failed, filename can not be null.");
		}
		else
		{
			try
			{
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				// PNG is lossless, so the quality value 100 has no effect. The caller keeps
				// ownership of bitmap; it is not recycled here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				LogManager.FrameworkLog(FileManager.class,
					String.format("saveBitmapToInternalStorage [%s] OK.", filename));
				bStatus = true;
			}
			catch (Exception e)
			{
				LogManager.FrameworkLog(FileManager.class,
					String
						.format("saveBitmapToInternalStorage [%s] failed. Exception:%s", filename, e.toString()));
			}
		}
		return bStatus;
	}
	
	/**
	 * Description: 從Device Internal Storage讀取檔案並回傳Bitmap
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            欲讀取的檔名
	 * @return Bitmap
	 */
	public static Bitmap loadBitmapFormInternalStorage(Activity context, String filename)
	{
		// Returns null for a null name, a missing file, an I/O error, or data that does not
		// decode.
		String msg = "";
		Bitmap bitmap = null;
		if (filename == null)
		{
			msg = "檔案名稱不可為空值";
			LogManager.FrameworkLog(FileManager.class, msg);
		}
		else
		{
			Exception exception = null;
			try
			{
				FileInputStream fis = context.openFileInput(filename);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				if (bitmap == null)
				{
					LogManager.FrameworkLog(FileManager.class,
						String.format("loadBitmapFormInternalStorage [%s] failed.", filename));
				}
				else
				{
					LogManager.FrameworkLog(FileManager.class,
						String.format("loadBitmapFormInternalStorage [%s] success", filename));
				}
			}
			catch (FileNotFoundException e)
			{
				exception = e;
			}
			catch (IOException e)
			{
				exception = e;
			}
			if (exception != null)
			{
				// Discards any bitmap decoded before an exception, such as a failing close, so
				// callers get null on every error.
				bitmap = null;
				LogManager
					.FrameworkLog(FileManager.class, String
						.format("loadBitmapFormInternalStorage [%s] failed. Exception:%s, filename:%s",
							filename, exception, filename));
			}
			else
			{
				if (bitmap == null)
				{
					msg = "loadBitmapFormInternalStorage isNull !!!! ";
					LogManager.FrameworkLog(FileManager.class, msg);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Description: 將byte array資料寫入Device External Storage Card <br/>
	 * 
	 * @param filePath
	 *            欲存放檔案的路徑 (相對路徑，將放於SDCard根目錄下之檔案路徑)
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的 byte array
	 * @return true儲存成功，false儲存失敗
	 */
	public static boolean saveByteArrayToExternalStorage(String filePath, String filename,
		byte[] bytes)
	{
		return saveByteArrayToExternalStorage(filePath, filename, bytes, 0, bytes.length);
	}
	
	/**
	 * Description: 將byte array資料寫入Device External Storage Card <br/>
	 * 
	 * @param filePath
	 *            欲存放檔案的路徑 (相對路徑，將放於SDCard根目錄下之檔案路徑)
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的 byte array
	 * @param offset
	 *            offset
	 * @param length
	 *            length
	 * @return true儲存成功，false儲存失敗
	 */
	public static boolean saveByteArrayToExternalStorage(String filePath, String filename,
		byte[] bytes, int offset, int length)
	{
		boolean rtn = true;
		Exception exception = null;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class, "file name is can not be null.");
			rtn = false;
		}
		else
		{
			// filePath is appended directly to the storage root, so it must begin with a
			// separator. For example, "/cache" gives "<root>/cache".
			String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ filePath;
			File cacheFolder = new File(folderPath);
			// The mkdirs result is not checked; a failure surfaces when the file is opened, and
			// the method returns false.
			cacheFolder.mkdirs();
			File cacheFile = new File(cacheFolder, filename);
			try
			{
				cacheFile.createNewFile();
				// Opening the stream truncates any existing file, so the write replaces its
				// content.
				FileOutputStream fos = new FileOutputStream(cacheFile);
				fos.write(bytes, offset, length);
				fos.flush();
				fos.close();
			}
			catch (Exception e)
			{
				exception = e;
			}
			if (exception != null)
			{
				Log.e(DEBUG_TAG, "Error when saving image to cache. ", exception);
				rtn = false;
			}
		}
		return rtn;
	}
	
	/**
	 * Description: 從 Device External Storage Card 讀取檔案並回傳byte array<br/>
	 * 
	 * @param folderPath
	 *            儲存的檔案路徑 (相對路徑，將放於SDCard根目錄下之檔案路徑)
	 * @param filename
	 *            欲讀取的檔名
	 * @return byte array of data
	 */
	public static byte[] loadByteArrayFromExternalStorage(String folderPath, String filename)
	{
		byte buffer[] = null;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class, "file name is can not be null.");
		}
		else
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (folderPath != null)
			{
				path = path + folderPath;
			}
			// The parts are joined as plain strings, unlike the save methods, which use
			// File(folder, name). folderPath must begin and end with a separator, for example
			// "/cache/" + "a.bin".
			path += filename;
			File file = new File(path);
			if (file.exists())
			{
				try
				{
					int fileSize = (int) file.length();
					// A zero-length file returns null, not an empty array.
					if (file.length() > 0)
					{
						buffer = new byte[fileSize];
						FileInputStream fis = new FileInputStream(file);
						fis.read(buffer);
						fis.close();
					}
					else
					{
						LogManager.FrameworkLog(FileManager.class, "file length is equals 0.");
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				LogManager.FrameworkLog(FileManager.class, ("file:" + filename + " is not exist."));
			}
		}
		return buffer;
	}
	
	/**
	 * Description: 將byte array圖檔儲存至Device External Storage中 ，File Format為PNG
	 * 
	 * @param filePath
	 *            欲存放檔案的路徑 (相對路徑，將放於SDCard根目錄下之檔案路徑)
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的圖檔byte array
	 * @return true儲存成功，false儲存失敗
	 */
	public static boolean saveBitmapToExternalStorage(String filePath, String filename, byte[] bytes)
	{
		return saveBitmapToExternalStorage(filePath, filename, bytes, 0, bytes.length);
	}
	
	/**
	 * Description: 將byte array圖檔儲存至Device External Storage中 ，File Format為PNG
	 * 
	 * @param filePath
	 *            欲存放檔案的路徑 (相對路徑，將放於SDCard根目錄下之檔案路徑)
	 * @param filename
	 *            欲儲存的檔名
	 * @param bytes
	 *            欲儲存的圖檔byte array
	 * @param offset
	 *            offset
	 * @param length
	 *            length
	 * @return true儲存成功，false儲存失敗
	 */
	public static boolean saveBitmapToExternalStorage(String filePath, String filename,
		byte[] bytes, int offset, int length)
	{
		boolean rtn = true;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class, "file name is can not be null.");
			rtn = false;
		}
		else
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
			File cacheFolder = new File(path);
			cacheFolder.mkdirs();
			File cacheFile = new File(cacheFolder, filename);
			try
			{
				cacheFile.createNewFile();
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, offset, length);
				// The nested call creates the folder and file again and writes the PNG. Its result
				// becomes this method's result.
				rtn = saveBitmapToExternalStorage(filePath, filename, bmp);
				// The decoded bitmap is owned here and recycled after writing.
				bmp.recycle();
			}
			catch (Exception e)
			{
				Log.e(DEBUG_TAG, "Error when saving image to cache. ", e);
				rtn = false;
			}
		}
		return rtn;
	}
	
	public static boolean saveBitmapToExternalStorage(String filePath, String filename, Bitmap bmp)
	{
		boolean bStatus = false;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class, "file name is can not be null.");
		}
		else
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
			File cacheFolder = new File(path);
			cacheFolder.mkdirs();
			File cacheFile = new File(cacheFolder, filename);
			try
			{
				cacheFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(cacheFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				LogManager.FrameworkLog(FileManager.class, "saveBitmapToExternalStorage OK");
				bStatus = true;
			}
			catch (Exception e)
			{
				Log.e(DEBUG_TAG, "Error when saving image to cache. ", e);
			}
		}
		return bStatus;
	}
	
	/**
	 * Description: 從Device External Storage讀取檔案並回傳Bitmap
	 * 
	 * @param folderPath
	 *            儲存的檔案路徑 (相對路徑，將放於SDCard根目錄下之檔案路徑)
	 * @param filename
	 *            欲讀取的檔名
	 * @return Bitmap
	 */
	public static Bitmap loadBitmapFormExternalStorage(String folderPath, String filename)
	{
		Bitmap bitmap = null;
		if (filename == null)
		{
			LogManager.FrameworkLog(FileManager.class, "file name is can not be null.");
		}
		else
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (folderPath != null)
			{
				path = path + folderPath;
			}
			// Same path rule as loadByteArrayFromExternalStorage. folderPath needs both a leading
			// and a trailing separator.
			path += filename;
			File file = new File(path);
			if (file.exists())
			{
				try
				{
					// An empty file is not decoded and returns null.
					if (file.length() > 0)
					{
						FileInputStream fis = new FileInputStream(file);
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
					}
					else
					{
						LogManager.FrameworkLog(FileManager.class, "file length is equals 0.");
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				LogManager.FrameworkLog(FileManager.class,
					String.format("file:%s is not exist.", filename));
			}
		}
		return bitmap;
	}
	
	/**
	 * Description: 判斷檔案是否存在
	 * 
	 * @param context
	 *            Application Context
	 * @param filename
	 *            File name
	 * @return true:File exist , false: not exist
	 */
	public static boolean isInternalStorageFileExist(Context context, String filename)
	{
		boolean rtn = false;
		try
		{
			// Successfully opening the file serves as the existence test.
			FileInputStream fis = context.openFileInput(filename);
			rtn = true;
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			LogManager.FrameworkLog(FileManager.class, "filename:" + filename + " is not exist.");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return rtn;
	}
	
	/**
	 * Description: 刪除指定路徑的檔案。
	 * 
	 * @param filePath
	 *            欲刪除的檔案路徑
	 * @return true 檔案已被刪除，false 不可刪除或是未刪除成功。
	 */
	public static boolean deleteFile(String filePath)
	{
		File file = new File(filePath);
		// Returns false when the path does not exist or is a non-empty directory.
		return file.delete();
	}
	
	/**
	 * Description: 判斷有無SDCard
	 * 
	 * @param requireWriteAccess
	 *            判斷是否有寫入的能力
	 * @return true 可以讀取 , false 沒有SDCard
	 */
	public static boolean hasStorage(boolean requireWriteAccess)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		// A read-only mount counts only when write access is not required.
		if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			return true;
		return false;
	}
	
	/**
	 * Description: 將壓縮檔進行解壓縮
	 */
	@SuppressWarnings(
	{ "resource" })
	public static boolean unpackZip(String folderPath, InputStream fis)
	{
		ZipInputStream zis;
		try
		{
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// entry size may be unknown (-1) or 0, so fall back to a fixed buffer
				byte[] buffer = new byte[ze.getSize() > 0 ? (int) ze.getSize() : 1024];
				int count;
				String filename = ze.getName();
				String filePath = String.format("%s/%s", folderPath, filename);
				// Every entry must resolve under folderPath. One entry outside it aborts the whole
				// extraction with false, and files written before it stay on disk.
				if (!isInsideFolder(new File(String.format("%s/", folderPath)), new File(filePath)))
				{
					throw new ZipException("Entry outside target folder: " + filename);
				}
				// create folder
				if (!ze.isDirectory())
				{
					// Only the target root is created here. A file in a subfolder needs its
					// directory entry to come earlier; otherwise opening it throws and extraction
					// stops with false.
					File file = new File(folderPath);
					file.mkdirs();
					// false means overwrite, so existing files with the same name are replaced.
					FileOutputStream fout = new FileOutputStream(filePath, false);
					while ((count = zis.read(buffer)) != -1)
					{
						baos.write(buffer, 0, count);
						byte[] bytes = baos.toByteArray();
						fout.write(bytes);
						baos.reset();
					}
					zis.closeEntry();
					fout.flush();
					fout.close();
				}
				else
				{
					File file = new File(filePath);
					if (!file.isDirectory())
					{
						file.mkdirs();
					}
				}
				baos.close();
			}
			// Closing the ZipInputStream also closes the stream passed in.
			zis.close();
			return true;
		}
		catch (ZipException e)
		{
			e.printStackTrace();
			LogManager.FrameworkLog(FileManager.class,
				String.format("ZipException:%s", e.getLocalizedMessage()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			LogManager.FrameworkLog(FileManager.class,
				String.format("IOException:%s", e.getLocalizedMessage()));
		}
		return false;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
			return true;
		// The trailing separator stops "/data/out" from matching "/data/outside/x".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * path and zipname are concatenated, so path must end with a separator. path is also the
	 * extraction target; for example, "/sdcard/game/" + "data.zip" unpacks into "/sdcard/game/".
	 */
	public static boolean unpackZip(String path, String zipname)
	{
		InputStream is;
		try
		{
			is = new FileInputStream(path + zipname);
			return unpackZip(path, is);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null when the file is missing. Otherwise the caller owns the stream and must close
	 * it.
	 */
	public static InputStream loadFile(Context context, String fileName)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(fileName);
		}
		catch (FileNotFoundException e)
		{
			LogManager.FrameworkLog(FileManager.class,
				String.format("File not found:%s", e.getLocalizedMessage()));
		}
		return fis;
	}
}
