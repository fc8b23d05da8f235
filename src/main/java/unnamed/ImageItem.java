package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The phone's files as a menu: the memory roots, then the folders and files of the folder
 * entered. Type 17 picks a file and hands its bytes on as the command's data; type 18 saves the
 * file attached to the reply into the folder picked, under the name the entry gives.
 */
public final class ImageItem extends MenuList
{
	public FileHandleBase files;
	/** The name the entry gives to the file saved (type 18). */
	public String fileName;
	/** URL of the folder shown; null while the memory roots are shown. */
	public String folder = null;
	public String[] names;
	/** The box as laid out first, so that a longer list can grow it again. */
	public int[] box;

	public final void onLayout()
	{
		files = Utils.createFileHandle();
		fileName = description;
		// The first clip is kept, because each layout may shrink it to fit a shorter list.
		box = new int[] {clipX, clipY, clipWidth, clipHeight};
		list();
	}

	/** Lists the folder: "." saves here (type 18), ".." goes up, names ending in '/' are folders. */
	private void list()
	{
		Vector found = new Vector();
		try
		{
			Enumeration e;
			if (folder == null)
			{
				e = files.getRoots();
			}
			else
			{
				// "." comes first, so saving here is offered before going up.
				if (type == 18)
				{
					found.addElement(".");
				}
				found.addElement("..");
				files.open(folder);
				e = files.listFiles();
			}
			while (e.hasMoreElements())
			{
				String name = (String) e.nextElement();
				// Type 17 lists files and folders; type 18 lists folders only.
				if (type == 17 || name.endsWith("/"))
				{
					found.addElement(name);
				}
			}
			if (folder != null)
			{
				files.closeConnection();
			}
		}
		catch (Exception e)
		{
			// A listing failure reports -117 with the exception text and still shows the rows
			// found so far.
			listener.sendCommand(actionId, -117, "" + e + ". " + e.getMessage(), null);
		}
		names = new String[found.size()];
		found.copyInto(names);
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < names.length; i++)
		{
			// The "." row shows the folder's URL in place of the dot.
			String label = names[i].equals(".") ? folder : names[i];
			rows.append(i > 0 ? "" + itemSeparator : "").append(i).append(separatorChar).append(Utils.escape(label, escapeChar)).append(separatorChar);
		}
		description = rows.toString();
		clipX = box[0];
		clipY = box[1];
		clipWidth = box[2];
		clipHeight = box[3];
		// Every new listing starts on its first row, scrolled to the top.
		selection = 0;
		scrollPos[0] = 0;
		super.onLayout();
		// The box may have shrunk: what it covered is painted again.
		listener.needsRedraw = true;
	}

	public final void handleKey(int keyCode, int modifiers)
	{
		// The first button (or the left soft key) on a row enters it, goes up, picks or saves.
		if (active && rowCount > 0 && (keyCode == 110 || keyCode == 105 && selected == 1))
		{
			String name = names[selection];
			try
			{
				if (name.equals(".."))
				{
					String up = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
					folder = up.equals("file:///") ? null : up;
				}
				else if (name.equals("."))
				{
					byte[] data = (byte[]) userData;
					int[] at = Utils.findPayload(data);
					if (at == null)
					{
						// Fails before any file is opened, so an existing file of that name is
						// left as it was.
						throw new IOException("no file attached");
					}
					files.open(folder + fileName);
					if (!files.fileExists())
					{
						files.createFile();
					}
					OutputStream out = files.openOutput();
					// Only the attached file is written, not the reply text in front of it.
					out.write(data, at[0], at[1]);
					out.close();
					files.closeConnection();
					listener.sendCommand(actionId, firstItemId, folder + fileName, null);
					return;
				}
				else if (name.endsWith("/"))
				{
					folder = (folder == null ? "file:///" : folder) + name;
				}
				else
				{
					files.open(folder + name);
					// The whole file is read into memory; its size is cast to an int.
					byte[] data = new byte[(int) files.getFileSize()];
					InputStream in = files.openInput();
					// A read may return fewer bytes than asked for, so reading goes on until the
					// array is full or the stream ends.
					for (int read = 0, n = 0; read < data.length && n >= 0; read += n)
					{
						n = in.read(data, read, data.length - read);
					}
					in.close();
					files.closeConnection();
					// The bytes go as the command's data, so the host uploads them rather than
					// storing them as timed entries.
					listener.sendCommand(actionId, firstItemId, name, data);
					return;
				}
			}
			catch (Exception e)
			{
				listener.sendCommand(actionId, -117, "" + e + ". " + e.getMessage(), null);
				return;
			}
			// After entering a folder or going up, the new folder is listed.
			list();
			return;
		}
		super.handleKey(keyCode, modifiers);
	}
}
