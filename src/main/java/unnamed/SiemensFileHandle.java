package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

/** Сименский файл */
public final class SiemensFileHandle extends FileHandleBase 
{	
	/**
	 * Null until open succeeds; every other method dereferences it and throws NullPointerException
	 * if called before open.
	 */
	public FileConnection connection;
	
	/** Получаем список разделов памяти */
	public final Enumeration getRoots() {
		return FileSystemRegistry.listRoots();		
	}
	
	/** Подсоединяемся к URL*/
	public final void open(final String url) throws IOException {
		// Each call replaces the field without closing the previous connection, so call
		// closeConnection first.
		connection = (FileConnection)Connector.open(url);
	}
	
	/** Возвращаем URL */
	public final String getUrl() {
		return connection.getURL();
	}
	
	/** список файлов по соединению */
	public final Enumeration listFiles() throws IOException {
		// Only valid when the URL names a directory; the list holds entry names, not full URLs.
		return connection.list();
	}
	
	/** проверяем существует ли */
	public final boolean fileExists() {
		return connection.exists();
	}
	
	/** возвращаем размер файла */
	public final long getFileSize() throws IOException {
		return connection.fileSize();
	}
	
	/** Открываем стрим выходной */
	public final OutputStream openOutput() throws IOException {
		return connection.openOutputStream();
	}
	
	/** открываем входной поток */
	public final InputStream openInput() throws IOException {
		return connection.openInputStream();
	}
	
	/** создаем файл */
	public final void createFile() throws IOException {
		// Throws IOException if the file already exists, so check fileExists first.
		connection.create();
	}
	
	/** Закрываем коннекшн */
	public final void closeConnection() throws IOException {
		connection.close();
	}
}
