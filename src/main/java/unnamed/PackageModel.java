/*
 * Resource model for a package of named resources. Its body is a table of names with cumulative
 * end offsets, followed by the resources back to back; each resource's length is its offset minus
 * the previous one. readBody decodes every entry through ResourceCache into a name-keyed table.
 * getModelsByNames scans a raw stream for only the requested names and skips the rest.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PackageModel extends ResourceModel {
	private Hashtable models;
	private PackageModel() {
	}
	public PackageModel(DataInputStream data, boolean compressed) {
		super(data,compressed);
	}
	/**
	 * 返回指定名称的包依赖，用于快速读取包列表，有内部优化。
	 */
	public static ResourceModel[] getModelsByNames(InputStream data,
			String[] names) {
		ResourceModel[] models = null;
		if (data == null) {
			return null;
		}
		try {
			DataInputStream dos;
			if (data instanceof DataInputStream) {
				dos = (DataInputStream) data;
			} else {
				dos = new DataInputStream(data);
			}
			// Any other start marker leaves the result null with nothing further read. The fields
			// after the marker are skipped to reach the name table.
			if (dos.readInt() == 0x5041434B) {
				models = new ResourceModel[names.length];
				dos.readInt();
				dos.readUTF();// Skip
				dos.readByte();
				dos.readByte();
				dos.readByte();
				dos.readInt();
				short packageCount = dos.readShort();
				String names2[] = new String[packageCount];
				int[] lengths = new int[packageCount];
				for (int i = 0; i < packageCount; i++) {
					names2[i] = dos.readUTF();
					lengths[i] = dos.readInt();
				}
				for (int i = 0; i < packageCount; i++) {
					// foundAll stays true only when every requested name has already been matched,
					// which ends the scan early. Matched names are set to null in the caller's
					// array, so this call changes names.
					boolean foundAll = true;
					boolean foundCurrent = false;
					int j = 0;
					for (; j < names.length; j++) {
						if (names[j] != null) {
							foundAll = false;
						}
						if (names[j] != null && names2[i].equals(names[j])) {
							foundCurrent = true;
							names[j] = null;
							break;
						}
					}
					if (foundAll) {
						break;
					}
					// Offsets are cumulative: with entries 100, 250 and 400, the second resource
					// is 150 bytes and the third is 150.
					int length = 0;
					if (i == 0) {
						length = lengths[i];
					} else {
						length = lengths[i] - lengths[i - 1];
					}
					if (foundCurrent) {
						// results are stored at the index of the requested name
						models[j] = ResourceCache.INSTANCE.readNamedStream(names2[i],
								dos);
					} else {
						// Unrequested resources are read and discarded so the stream stays aligned
						// with the next entry.
						dos.readFully(new byte[length]);
					}
				}
			}
		} catch (Exception e) {
			// On any exception the partial result is dropped and null is returned.
			Console.logError("PackageModel.getModelsByNames", e);
			models = null;
		}
		return models;
	}
	public final int getStartMarker() {
		return 0x5041434B;
	}
	protected final void readBody(DataInputStream dis) throws IOException {
		// The int before the count is skipped.
		dis.readInt();
		short packageCount = dis.readShort();
		String[] names = new String[packageCount];
		int[] lengths = new int[packageCount];
		for (int i = 0; i < packageCount; i++) {
			names[i] = dis.readUTF();
			lengths[i] = dis.readInt();
		}
		int length = 0;
		models = new Hashtable();
		for (int i = 0; i < packageCount; i++) {
			if (i == 0) {
				length = lengths[i];
			} else {
				length = lengths[i] - lengths[i - 1];
			}
			byte[] data = new byte[length];
			dis.readFully(data);
			ResourceModel model = ResourceCache.INSTANCE.readBytes(names[i], data);
			// Entries that ResourceCache does not decode to a model are left out of the table.
			if (model != null) {
				models.put(names[i], model);
			}
		}
	}
	public final int getEndMarker() {
		return 0x50454E44;
	}
	public final ResourceModel getModel(String name) {
		// Null for a name not in the package.
		ResourceModel model = (ResourceModel) models.get(name);
		return model;
	}
	public final Hashtable getModels() {
		return models;
	}
	public static PackageModel createNamed(String name) {
		PackageModel pa = new PackageModel();
		pa.modelName = name;
		return pa;
	}
}
