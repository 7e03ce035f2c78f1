/*
 * Stores, loads and deletes Resource objects and their child resources in the local resources,
 * resource_map and tag tables. Image and PDF payloads are kept as files under Mounts.getRoot()
 * instead of in the data column. Each write and delete exists twice: one form runs compiled
 * statements on an open SQLiteDatabase, the other appends ContentProviderOperation entries to a
 * list for a later batch, while every read goes through the application's ContentResolver. A write
 * compares the incoming copy with the stored one to decide whether the row, its payload files and
 * its tags need rewriting, then upserts the resource-to-target mapping and recurses into child
 * resources with the parent as their target. Reads rebuild the tree the same way, following
 * resource_map rows whose target is the resource just loaded.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.IdVersion;
import com.taldatra.hamp.type.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class ResourceWrapper
{
	/**
	 * Twelve placeholders in column order. Parameter 10 (data) is bound only for types that are
	 * neither image nor PDF, so for images and PDFs it stays unbound and SQLite stores NULL, their
	 * bytes going to files instead.
	 */
	private static final String UPSERT = "INSERT OR REPLACE INTO resources (id, version, changeset_id, owner_id, deleted, " +
														"mime, width_px, height_px, sizebytes, data, dirty, data_version) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The fifth value copies the resource's dirty flag onto the mapping row, so the mapping and
	 * resource rows agree on whether they hold unsynced local changes.
	 */
	private static final String UPSERT_MAP = "INSERT OR REPLACE INTO resource_map (resource_id, resource_version, target_id, target_version, dirty) " +
		"VALUES (?, ?, ?, ?, ?)";

	private static final String DELETE = "DELETE FROM resources WHERE id=? AND version=?";

	private static final String DELETE_MAP = "DELETE FROM resource_map WHERE resource_id=? AND resource_version=? AND target_id=? AND target_version=?";

	/**
	 * Removes every mapping of one target version at once; deleteIfDirty runs it after the dirty
	 * children have been handled.
	 */
	private static final String DELETE_MAP_TID_TVERSION = "DELETE FROM resource_map WHERE target_id=? AND target_version=?";

	/**
	 * The resource being written or read. read overwrites it, so a wrapper built with the
	 * no-argument constructor is filled by read and then handed back to the caller.
	 */
	private Resource mResource = null;

	public ResourceWrapper() {}

	public ResourceWrapper(Resource r)
	{
		this.mResource = r;
	}

	/*******************************************************

	 Resource write(...)

	 *******************************************************/

	public Resource write(@NonNull SQLiteDatabase db, long changeset_id, WriteParams writeParams) throws SQLException
	{
		// Get every target this resource is mapped to, each at its highest target_version,
		// and write the resource for each of those targets.
		String query = "SELECT target_id, MAX(target_version) target_version, resource_id, resource_version FROM resource_map " +
			"GROUP BY target_id, resource_id HAVING resource_id=" + mResource.getId();

		// Returns the wrapped resource after writing it for each mapped target, or null when no
		// mapping row exists or the cursor is null. The SQL goes to the provider as a rawquery
		// parameter on the base URI rather than through a table URI. Example: mappings (target 5,
		// v1), (5, v2) and (9, v1) give two writes, one for target 5 v2 and one for target 9 v1.
		Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter ("rawquery", query).build();
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null))
		{
			if (c != null)
			{
				// For each of them, call write(...) for that target
				if (!c.isClosed() && c.moveToFirst())
				{
					do
					{
						long tid = c.getLong(c.getColumnIndexOrThrow("target_id"));
						long tversion = c.getLong(c.getColumnIndexOrThrow("target_version"));
						write(db, tid, tversion, changeset_id, writeParams);
					} while (c.moveToNext());

					// Reached only after every target row was written; an SQLException from the
					// inner write propagates and leaves the remaining targets unwritten.
					return mResource;
				}
			}
		}

		return null;
	}

	/**
	 * Writes the resource for one target through the given database. Outside sync-adapter writes,
	 * a missing or zero id turns it into a new proxy resource at version 1, while an existing one
	 * is compared with its stored version to decide whether the row must be rewritten.
	 * Sync-adapter writes keep the incoming id and version and rewrite an existing row only when
	 * the incoming copy backfills a body. The resource row and files are written when needed, then
	 * the mapping row in every case, then each child, mapped to this resource's id and version.
	 */
	void write(@NonNull SQLiteDatabase db, long target_id, long target_version, long changeset_id, WriteParams writeParams)
		throws SQLException
	{
		//++++++++++++++++++++++++++++++++++
		//  RESOURCES
		//++++++++++++++++++++++++++++++++++
		if (mResource != null)
		{
			// Compiled up front because the data blob may be bound inside the mime branches below,
			// before the other parameters are bound.
			SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
			// Stays 0 on sync-adapter writes, so rows received from the server are stored clean;
			// the same value later lands on the mapping row.
			long dirty = 0;
			boolean writeResource = true;
			boolean writeData = true;
			// Only writes outside the sync adapter may assign ids, bump versions and set the dirty
			// flag.
			if (writeParams.writeType() != WriteType.SYNC_ADAPTER)
			{
				if (!mResource.isSetId() || mResource.getId() == 0)
				{
					long newid = ProxyIDWrapper.getInstance().getNewProxyID();
					mResource.setId(newid);
					mResource.setVersion(1);
					mResource.setData_version(1);
					mResource.setChangeset_id(changeset_id);
					// The owner comes from the shared preference "id", or Constants.DEFAULT_ME_ID
					// when that preference has never been set.
					long uid = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
					mResource.setOwner_id(uid);
					dirty = 1L;
					writeData = true;
					writeResource = true;
				} else
				{
					// Reads the stored dirty flag; because of the MAX(version) aggregate, SQLite
					// takes dirty from the highest-version row of this id. dirty stays 0 when the
					// id is not stored yet.
					try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Resources.CONTENT_URI,
						new String[] { "dirty", "MAX(version) maxversion" }, "id=?", new String[] { String.valueOf(mResource.getId()) }, null)
					)
					{
						if (c != null)
						{
							if (c.moveToNext())
								dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));
						}
					}

					// Loads the stored copy of exactly this version, with preview and full data,
					// so compareResources can check payload sizes and hashes. The result is null
					// when that version is absent or marked deleted; writeResource then stays true
					// and dirty keeps the value read above.
					Resource existingResource = new ResourceWrapper().read(mResource.getId(), Optional.of(mResource.getVersion()), true, true, ReadType.USER);
					if (existingResource != null)
					{
						// An identical copy is not rewritten, and dirty keeps the stored flag,
						// which still goes onto the mapping row.
						if (ResourceWrapper.compareResources(existingResource, mResource))
						{
							writeResource = false;
						} else
						{
							mResource.setChangeset_id(changeset_id);
							// A clean stored row gets a new version, while an already dirty row
							// keeps its version, so unsynced edits accumulate in it. Example:
							// stored version 3 with dirty 0 is written as version 4; with dirty 1
							// it stays version 3.
							if (dirty == 0)
								mResource.setVersion(existingResource.getVersion() + 1L);
							// Metadata or payload changed, so the row is rewritten; dirty is set
							// to 1 and reaches the mapping row as well.
							writeResource = true;
							dirty = 1L;
						}
					}
				}
			} else
			{
				// Sync-adapter path: only an incoming copy that carries a preview or full body can
				// replace an existing row.
				if ((mResource.isSetPreview() && mResource.getPreview().isSetBody()) ||
					(mResource.isSetFull() && mResource.getFull().isSetBody()))
				{
					Resource existingResource = new ResourceWrapper().read(mResource.getId(), Optional.of(mResource.getVersion()), true, true, ReadType.USER);
					// With no stored copy of this version writeResource stays true, so a resource
					// new to this device is always written.
					if (existingResource != null)
						writeResource = ResourceWrapper.canBackfill(existingResource, mResource);
				} else
				{
					writeData = false;
				}

			}

			// data_version names the payload file that read() loads. It normally equals the
			// written version, so a version bump also writes files under the new number.
			long data_version = 1;
			if (writeResource || writeParams.forceWriteResources() || writeParams.writeResourceWithNewTagsOnly())
			{
				if(writeParams.writeResourceWithNewTagsOnly()) // Keep the stored data_version when only new tags are written
				{
					// Because of MAX(version), SQLite returns data_version from the
					// highest-version row. On an empty result or an SQLException the value stays
					// 1. Example: stored v2 and v3 both with data_version 2 give 2, so the
					// tags-only write still points at file id.2.
					String query = "SELECT data_version, MAX(version) maxversion FROM resources WHERE id=" + mResource.getId();
					Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter ("rawquery", query).build();
					try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null))
					{
						if (c != null)
						{
							if (!c.isClosed() && c.moveToFirst())
								data_version = c.getLong(c.getColumnIndexOrThrow("data_version"));
						}
					} catch(SQLException e)
					{
						// keep the default data_version
					}
				} else {
					data_version = mResource.getVersion();
				}

				// Tags are written under the current id and version, after any bump above, so they
				// follow the row being written.
				TagWrapper tagwrapper = new TagWrapper(mResource.getTags());
				tagwrapper.write(db, mResource.getId(), mResource.getVersion(), mResource.getChangeset_id(), writeParams);

				// PDFs go to resources/id.version.pdf under the mount root and nothing is bound to
				// the data column. A failed file write aborts the whole write with an
				// SQLException.
				if ("application/pdf".equals(mResource.getMime()))
				{
					if (mResource.getFull() != null && mResource.getFull().getBody() != null)
					{
						String dirName = Mounts.getRoot();
						File resourceDirectory = new File(dirName, "/resources/");
						resourceDirectory.mkdirs();
						File filename = getFile(true, new IdVersion().setId(mResource.getId()).setVersion(mResource.getVersion()), mResource.getMime());
						try
						{
							FileOutputStream outputStream = new FileOutputStream(filename);
							outputStream.write(mResource.getFull().getBody());
							outputStream.close();
						} catch (Exception e)
						{
							// The row must not be written without its file: the write fails, and its
							// transaction with it.
							throw new SQLException("Could not write " + filename, e);
						}
					}
				} else
				{
					if (Utils.isImageMime(mResource.getMime()))
					{
						// Write full image data to external storage.
						if (mResource.getFull() != null && mResource.getFull().isSetBody())
						{
							File filename = getFile(true, new IdVersion().setId(mResource.getId()).setVersion(mResource.getVersion()), mResource.getMime());
							try
							{
								FileOutputStream outputStream = new FileOutputStream(filename);
								// Writes only the bytes between the buffer's position and limit in
								// its backing array, so a body whose buffer is a slice of a larger
								// array is written without the surrounding bytes.
								ByteBuffer value = mResource.getFull().bufferForBody();
								outputStream.write(value.array(), (value.arrayOffset() + value.position()), value.remaining());
								outputStream.close();
							} catch (Exception e)
							{
								throw new SQLException("Could not write " + filename, e);
							}
						}

						// Write preview image data to external storage.
						if (mResource.getPreview() != null && mResource.getPreview().isSetBody())
						{
							// Previews use the same naming in the resources_preview directory; for
							// example, id 42 version 3 gives resources_preview/42.3.hb.
							File filename = getFile(false, new IdVersion().setId(mResource.getId()).setVersion(mResource.getVersion()), mResource.getMime());
							try
							{
								FileOutputStream outputStream = new FileOutputStream(filename);
								ByteBuffer value = mResource.getPreview().bufferForBody();
								outputStream.write(value.array(), (value.arrayOffset() + value.position()), value.remaining());
								outputStream.close();
							} catch (Exception e)
							{
								throw new SQLException("Could not write " + filename, e);
							}
						}
					} else
					{
						// This is not an image
						if (writeData)
						{
							// Only update the data if we need to
							if (mResource.getFull() != null && mResource.getFull().getBody() != null)
								statement_upsert.bindBlob(10, mResource.getFull().getBody());
							else
								statement_upsert.bindNull(10);
						}
					}
				}

				// Also set on the object, so the caller can see which file holds the payload.
				mResource.setData_version(data_version);
				statement_upsert.bindLong(1, mResource.getId());
				statement_upsert.bindLong(2, mResource.getVersion());
				statement_upsert.bindLong(3, mResource.getChangeset_id());
				statement_upsert.bindLong(4, mResource.getOwner_id());
				statement_upsert.bindLong(5, mResource.getDeleted());
				statement_upsert.bindString(6, mResource.getMime());
				statement_upsert.bindLong(7, mResource.getWidth_px());
				statement_upsert.bindLong(8, mResource.getHeight_px());
				statement_upsert.bindLong(9, mResource.getSizebytes());
				// 1 for new or changed resources, otherwise the stored flag read above, or 0 on
				// the sync path.
				statement_upsert.bindLong(11, dirty);
				statement_upsert.bindLong(12, data_version);
				// Reached only when the row is to be written; otherwise the statement never runs
				// and the resource row is left as stored.
				statement_upsert.executeInsert();
			}

			//++++++++++++++++++++++++++++++++++
			//  RESOURCE-TARGET MAPPING
			//++++++++++++++++++++++++++++++++++
			SQLiteStatement statement_upsert_map = db.compileStatement(UPSERT_MAP);
			// The mapping is written on every call, even when the resource row was left unchanged,
			// so the resource is always linked to this target version.
			statement_upsert_map.bindLong(1, mResource.getId());
			statement_upsert_map.bindLong(2, mResource.getVersion());
			statement_upsert_map.bindLong(3, target_id);
			statement_upsert_map.bindLong(4, target_version);
			statement_upsert_map.bindLong(5, dirty);
			statement_upsert_map.executeInsert();

			//++++++++++++++++++++++++++++++++++
			// Proceed with the resource's resources
			//++++++++++++++++++++++++++++++++++
			if (mResource.isSetResources())
			{
				// Children are mapped to this resource's id and its possibly bumped version, and
				// follow the same rules, so the tree is written depth first.
				for (Resource subres : mResource.getResources())
				{
					ResourceWrapper resourcewrapper = new ResourceWrapper(subres);
					resourcewrapper.write(db, mResource.getId(), mResource.getVersion(), changeset_id, writeParams);
				}
			}
		}
	}


	/*******************************************************

	 void write(...)

	 *******************************************************/
	void write(@NonNull ArrayList<ContentProviderOperation> oplist, long target_id, long target_version, long changeset_id, WriteParams writeParams)
		throws IllegalArgumentException, SQLException
	{
		//++++++++++++++++++++++++++++++++++
		//  RESOURCES
		//++++++++++++++++++++++++++++++++++
		if (mResource != null)
		{
			// Makes the same decisions as the database write, but each row change is queued in
			// oplist and nothing reaches the tables until the caller applies the batch; payload
			// files are still written at once. cv collects the resource columns and cv2 the
			// mapping columns, and both get "dirty" only for new or changed resources. File write
			// errors are printed rather than thrown, so the operations are queued either way.
			ContentValues cv = new ContentValues();
			ContentValues cv2 = new ContentValues();

			boolean writeResource = true;
			boolean writeData = true;
			if (writeParams.writeType() != WriteType.SYNC_ADAPTER)
			{
				if (!mResource.isSetId() || mResource.getId() == 0)
				{
					// Create a proxy id because mResource is a new resource
					long newid = ProxyIDWrapper.getInstance().getNewProxyID();
					mResource.setId(newid);
					mResource.setVersion(1L);
					mResource.setData_version(1L);
					mResource.setChangeset_id(changeset_id);
					long uid = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
					mResource.setOwner_id(uid);
					// A new proxy resource always needs both its row and its payload written.
					writeResource = writeData = true;
					cv.put("dirty", 1);
					cv2.put("dirty", 1);
				} else
				{
					// Determine whether mResource differs from the stored values
					long dirty = 0;
					try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Resources.CONTENT_URI,
						new String[] { "dirty", "MAX(version) maxversion" }, "id=?", new String[] { String.valueOf(mResource.getId()) }, null)
					)
					{
						if (c != null)
						{
							if (c.moveToNext())
								dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));
						}
					}

					// Here a missing stored copy counts as a change: dirty is set and the new
					// changeset is recorded.
					Resource existingResource = new ResourceWrapper().read(mResource.getId(), Optional.of(mResource.getVersion()), true, true, ReadType.USER);
					if (existingResource == null)
					{
						mResource.setChangeset_id(changeset_id);
						writeResource = true;
						writeData = true;
						cv.put("dirty", 1);
						cv2.put("dirty", 1);
					} else if (existingResource != null)
					{
						if (ResourceWrapper.compareResources(existingResource, mResource))
						{
							writeResource = false;
						} else
						{
							mResource.setChangeset_id(changeset_id);
							if (dirty == 0)
								mResource.setVersion(existingResource.getVersion() + 1L);

							// The payload is judged apart from the metadata. Example: only
							// width_px changed and the full body has the same size and hash, so
							// writeData is false; a different body makes it true; no full body
							// makes it false.
							if (mResource.isSetFull() && mResource.getFull().getBody() != null &&
								ResourceWrapper.compareResourceData(existingResource, mResource))
							{
								writeData = false;
							} else if (mResource.isSetFull() && mResource.getFull().isSetBody())
							{
								// There is real data to be written.
								writeData = true;
							} else
							{
								writeData = false;
							}

							cv.put("dirty", 1);
							cv2.put("dirty", 1);
						}
					}
				}
			} else
			{
				if ((mResource.isSetPreview() && mResource.getPreview().isSetBody()) ||
					(mResource.isSetFull() && mResource.getFull().isSetBody()))
				{
					Resource existingResource = new ResourceWrapper().read(mResource.getId(), Optional.of(mResource.getVersion()), true, true, ReadType.USER);
					if (existingResource != null)
						writeResource = ResourceWrapper.canBackfill(existingResource, mResource);
				} else
				{
					writeData = false;
				}
			}

			long data_version = 1;
			// Same gate as the database write: a changed row, a forced write or a tags-only write.
			if (writeResource || writeParams.forceWriteResources() || writeParams.writeResourceWithNewTagsOnly())
			{
				if(writeParams.writeResourceWithNewTagsOnly()) // Keep the stored data_version when only new tags are written
				{
					String query = "SELECT data_version, MAX(version) maxversion FROM resources WHERE id=" + mResource.getId();
					Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter ("rawquery", query).build();
					try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null))
					{
						if (c != null)
						{
							if (!c.isClosed() && c.moveToFirst())
								data_version = c.getLong(c.getColumnIndexOrThrow("data_version"));
						}
					} catch(SQLException e)
					{
						// keep the default data_version
					}
				} else {
					data_version = mResource.getVersion();
				}

				TagWrapper tagwrapper = new TagWrapper(mResource.getTags());
				tagwrapper.write(oplist, mResource.getId(), mResource.getVersion(), mResource.getChangeset_id(), writeParams);

				mResource.setData_version(data_version);
				cv.put("id", mResource.getId());
				cv.put("version", mResource.getVersion());
				cv.put("changeset_id", mResource.getChangeset_id());
				cv.put("owner_id", mResource.getOwner_id());
				cv.put("deleted", mResource.getDeleted());
				cv.put("mime", mResource.getMime());
				cv.put("width_px", mResource.getWidth_px());
				cv.put("height_px", mResource.getHeight_px());
				cv.put("sizebytes", mResource.getSizebytes());
				cv.put("data_version", data_version);

				// PDFs and images are written only when writeData holds, so an unchanged payload
				// is not written to disk again.
				if ("application/pdf".equals(mResource.getMime()) && writeData)
				{
					if (mResource.getFull() != null && mResource.getFull().getBody() != null)
					{
						String dirName = Mounts.getRoot();
						File resourceDirectory = new File(dirName, "/resources/");
						resourceDirectory.mkdirs();
						File filename = getFile(true, new IdVersion().setId(mResource.getId()).setVersion(mResource.getVersion()), mResource.getMime());
						try
						{
							FileOutputStream outputStream = new FileOutputStream(filename);
							outputStream.write(mResource.getFull().getBody());
							outputStream.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				} else
				{
					if (Utils.isImageMime(mResource.getMime()) && writeData)
					{
						// Write full image data to external storage.

						try
						{
							// Both image files share one try block, so a failure while writing the
							// full image also skips the preview file.
							if (mResource.getFull() != null && mResource.getFull().isSetBody())
							{
								File filename = getFile(true, new IdVersion().setId(mResource.getId()).setVersion(mResource.getVersion()), mResource.getMime());
								FileOutputStream outputStream = new FileOutputStream(filename);
								outputStream.write(mResource.getFull().getBody());
								outputStream.close();
							}

							// Write preview image data to external storage.
							if (mResource.getPreview() != null && mResource.getPreview().isSetBody())
							{
								File filename = getFile(false, new IdVersion().setId(mResource.getId()).setVersion(mResource.getVersion()), mResource.getMime());
								FileOutputStream outputStream = new FileOutputStream(filename);
								outputStream.write(mResource.getPreview().getBody());
								outputStream.close();
							}
						} catch (OutOfMemoryError e)
						{
							e.printStackTrace();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					} else
					{
						// Comment resources always get their data column from the full body, or
						// null without one, whatever writeData says; other types that are neither
						// image nor PDF get it only when writeData holds.
						if ("taldatra/comment".equals(mResource.getMime()))
						{
							cv.put("data", mResource.isSetFull() ? mResource.getFull().getBody() : null);
						} else
						{
							if (writeData)  // Only update the data if we need to
								cv.put("data", mResource.isSetFull() ? mResource.getFull().getBody() : null);
						}
					}
				}

				// Queued as an update tagged with an upsert query parameter and selecting the
				// exact id and version; how that parameter is applied is up to the provider.
				oplist.add(ContentProviderOperation.newUpdate(MasterContract.Resources.CONTENT_URI.buildUpon()
					.appendQueryParameter("upsert", "true").build()).
					withValues(cv).
					withSelection("id=? AND version=?", new String[] { String.valueOf(mResource.getId()), String.valueOf(mResource.getVersion()) }).
					build());
			}

			//++++++++++++++++++++++++++++++++++
			//  RESOURCE-TARGET MAPPING
			//++++++++++++++++++++++++++++++++++
			cv2.put("target_id", target_id);
			cv2.put("target_version", target_version);
			cv2.put("resource_id", mResource.getId());
			cv2.put("resource_version", mResource.getVersion());
			// Queued even when the resource row was not, selecting the full four-column mapping
			// key; cv2 carries dirty only when the resource was new or changed.
			oplist.add(ContentProviderOperation.newUpdate(MasterContract.ResourceMap.CONTENT_URI.buildUpon().
				appendQueryParameter("upsert", "true").build()).
				withValues(cv2).
				withSelection("target_id=? AND target_version=? AND resource_id=? AND resource_version=?", new String[] {
					String.valueOf(target_id),
					String.valueOf(target_version),
					String.valueOf(mResource.getId()),
					String.valueOf(mResource.getVersion())
				}).
				build());

			//++++++++++++++++++++++++++++++++++
			// Proceed with the resource's resources
			//++++++++++++++++++++++++++++++++++
			if (mResource.isSetResources())
			{
				for (Resource subres : mResource.getResources())
				{
					ResourceWrapper resourcewrapper = new ResourceWrapper(subres);
					// Children are queued after their parent's operations, with this resource as
					// their target.
					resourcewrapper.write(oplist, mResource.getId(), mResource.getVersion(), changeset_id, writeParams);
				}
			}
		}
	}

	/**
	 * Builds a payload path: PDFs end in .pdf and every other mime, including null, in .hb. Full
	 * bodies go under resources and previews under resources_preview, both below Mounts.getRoot().
	 * Example: id 42, version 3, image/png, preview gives resources_preview/42.3.hb. The directory
	 * is created on each call, the file is not.
	 */
	public static File getFile(boolean fullResourceFile, IdVersion idVersion, String mime)
	{
		String extension;
		if("application/pdf".equals(mime))
			extension = ".pdf";
		else
			extension = ".hb";

		String dirName = Mounts.getRoot();
		File path;
		if(fullResourceFile)
			path = new File(dirName, "/resources/");
		else
			path = new File(dirName, "/resources_preview/");

		path.mkdirs();
		File filename = new File(path, idVersion.getId() + "." + idVersion.getVersion() + extension);
		return filename;
	}

	/*******************************************************

	 Resource read(...)

	 *******************************************************/
	@Nullable
	public Resource read(long resource_id, Optional<Long> resource_version, boolean withPreviewResourcesData, boolean withFullResourcesData, ReadType readType) throws SQLException
	{
		// Loads one resource with its tags and children, replaces mResource with it and returns
		// it, or returns null when no matching non-deleted row exists. Without a version, the
		// provider is asked to group by id, drop deleted rows in HAVING and sort by version
		// descending, and the first row is taken. With a version, that exact row is selected if it
		// is not deleted.
		mResource = null;

		String[] projection = MasterContract.Resources.PROJECTION_ALL;
		Uri uri;
		String selection;
		String sortOrder = null;
		if (resource_version == Optional.<Long>absent())
		{
			uri = MasterContract.Resources.CONTENT_URI.buildUpon().appendQueryParameter("groupBy", "id").appendQueryParameter("having", "(deleted IS NULL OR deleted='0' )").build();
			selection = "id=" + resource_id;
			sortOrder = "version DESC";
		} else
		{
			selection = "id=" + resource_id + " AND " +
				"version=" + String.valueOf(resource_version.get()) +
				" AND (deleted IS NULL OR deleted='0' )";
			uri = MasterContract.Resources.CONTENT_URI;
		}

		long dirty = 0;
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, projection, selection, null, sortOrder))
		{
			if (c != null && c.moveToNext())
			{
				mResource = getResourceFromCursor(c);
				// The row's dirty flag decides below whether a sync-adapter read carries payload.
				dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));
			} else
			{
				// Nothing found
				return mResource;
			}
		}

		// For the sync adapter a clean resource comes back without full or preview data, while a
		// dirty one keeps it, so only local changes carry payload.
		if(readType == ReadType.SYNC_ADAPTER && dirty == 0)
		{
			mResource.unsetFull();
			mResource.unsetPreview();
		} else
		{
			if (!withPreviewResourcesData)
				mResource.unsetPreview();

			// Image and PDF bodies are read from the file named by data_version rather than
			// version, so a version written with new tags only finds the earlier payload file. A
			// missing or unreadable file is printed and the full data from the cursor is kept.
			if(withFullResourcesData && ("application/pdf".equals(mResource.getMime()) || Utils.isImageMime(mResource.getMime())))
			{
				File filename = getFile(true, new IdVersion().setId(mResource.getId()).setVersion(mResource.getData_version()), mResource.getMime());
				try
				{
					byte[] full = FileUtils.readFileToByteArray(filename);
					// Size and MD5 hash are computed from the file bytes, so compareResources can
					// match this copy against incoming ones.
					Data data = new Data().setBody(full).setSize(full.length).setBodyHash(Utils.computeMD5(full));
					mResource.setFull(data);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		mResource.setTags(new TagWrapper().read(mResource.getId(), mResource.getVersion()));

		// Children are the resources mapped with this resource and version as their target, the
		// same links write() creates. Children that read back as null, missing or deleted, are
		// skipped.
		try (Cursor c1 = MyApplication.getInstance().getContentResolver().query(MasterContract.ResourceMap.CONTENT_URI, null, "target_id=? AND target_version=?",
			new String[] { String.valueOf(mResource.getId()), String.valueOf(mResource.getVersion()) }, null)
		)
		{
			while (c1 != null && c1.moveToNext())
			{
				long subres_id = c1.getLong(c1.getColumnIndexOrThrow("resource_id"));
				long subres_version = c1.getLong(c1.getColumnIndexOrThrow("resource_version"));

				Resource res = new ResourceWrapper().read(subres_id, Optional.of(subres_version), true, true, readType);
				if (res != null)
					mResource.addToResources(res);
			}
		}

		return mResource;
	}

	/*******************************************************

	 Resource getResourceFromCursor(...)

	 *******************************************************/
	@NonNull
	private Resource getResourceFromCursor(Cursor c) throws IllegalArgumentException, SQLException
	{
		// Turns the current cursor row into a Resource. A non-null data blob becomes the full Data
		// with its size and MD5 hash, as read() builds from files; no preview is set here. A
		// column missing from the projection makes getColumnIndexOrThrow throw
		// IllegalArgumentException.
		byte[] data_b = c.getBlob(c.getColumnIndexOrThrow("data"));
		Data full = null;
		if (data_b != null)
			full = new Data().setBody(data_b).setSize(data_b.length).setBodyHash(Utils.computeMD5(data_b));

		Resource res = new Resource()
			.setId(c.getLong(c.getColumnIndexOrThrow("id")))
			.setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
			.setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
			.setOwner_id(c.getLong(c.getColumnIndexOrThrow("owner_id")))
			.setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")))
			.setMime(c.getString(c.getColumnIndexOrThrow("mime")))
			.setWidth_px(c.getInt(c.getColumnIndexOrThrow("width_px")))
			.setHeight_px(c.getInt(c.getColumnIndexOrThrow("height_px")))
			.setSizebytes(c.getLong(c.getColumnIndexOrThrow("sizebytes")))
			.setFull(full)
			.setData_version(c.getLong(c.getColumnIndexOrThrow("data_version")));

		return res;
	}


	/*******************************************************

	 void deleteProxies(...)

	 *******************************************************/
	void deleteProxies(@NonNull SQLiteDatabase db, long target_id, long target_version) throws SQLException
	{
		// Walks the mappings of one target version depth first. Each mapped resource with an id
		// below zero loses its mapping row, its resource row, all four possible payload files and
		// its tags. Resources with ids of zero or more stay, but their proxy children are still
		// visited. Example: target 10 v2 maps -5 v1, which maps -6 v1; -6 is removed first, then
		// -5.
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.ResourceMap.CONTENT_URI, null, "target_id=? AND target_version=?",
			new String[] { String.valueOf(target_id), String.valueOf(target_version) }, null)
		)
		{
			while (c != null && c.moveToNext())
			{
				long resource_id = c.getLong(c.getColumnIndexOrThrow("resource_id"));
				long resource_version = c.getLong(c.getColumnIndexOrThrow("resource_version"));

				// Delete all children that are proxies
				deleteProxies(db, resource_id, resource_version);

				if (resource_id < 0)
				{
					SQLiteStatement statement_delete_map = db.compileStatement(DELETE_MAP);
					statement_delete_map.bindLong(1, resource_id);
					statement_delete_map.bindLong(2, resource_version);
					statement_delete_map.bindLong(3, target_id);
					statement_delete_map.bindLong(4, target_version);
					statement_delete_map.executeUpdateDelete();

					SQLiteStatement statement_delete = db.compileStatement(DELETE);
					statement_delete.bindLong(1, resource_id);
					statement_delete.bindLong(2, resource_version);
					statement_delete.executeUpdateDelete();

					// The mime is not known here, so both the .hb and the .pdf name are tried in
					// both directories; File.delete returns false for a name that does not exist.
					File fileFull = getFile(true, new IdVersion().setId(resource_id).setVersion(resource_version), null);
					File fileFullPdf = getFile(true, new IdVersion().setId(resource_id).setVersion(resource_version), "application/pdf");
					File filePreviewFull = getFile(false, new IdVersion().setId(resource_id).setVersion(resource_version), null);
					File filePreviewFullPdf = getFile(false, new IdVersion().setId(resource_id).setVersion(resource_version), "application/pdf");

					fileFull.delete();
					fileFullPdf.delete();
					filePreviewFull.delete();
					filePreviewFullPdf.delete();

					TagWrapper tagwrapper = new TagWrapper();
					tagwrapper.delete(db, resource_id, resource_version);
				}
			}
		}
	}

	/**
	 * Queued form of deleteProxies. The mapping lookups read the live tables, so the rows must
	 * still be there when this runs, and the payload files are deleted at once, before the batch
	 * is applied.
	 */
	void deleteProxies(ArrayList<ContentProviderOperation> oplist, long target_id, long target_version) throws SQLException
	{
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.ResourceMap.CONTENT_URI, null, "target_id=? AND target_version=?",
			new String[] { String.valueOf(target_id), String.valueOf(target_version) }, null)
		)
		{
			while (c != null && c.moveToNext())
			{
				long resource_id = c.getLong(c.getColumnIndexOrThrow("resource_id"));
				long resource_version = c.getLong(c.getColumnIndexOrThrow("resource_version"));

				// Delete all children that are proxies
				deleteProxies(oplist, resource_id, resource_version);

				if (resource_id < 0)
				{
					Uri uri = MasterContract.ResourceMap.CONTENT_URI;
					ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(uri).withSelection("target_id=? AND target_version=? AND resource_id=? AND resource_version=? ",
						new String[] { String.valueOf(target_id), String.valueOf(target_version), String.valueOf(resource_id), String.valueOf(resource_version) });
					oplist.add(cpo.build());

					uri = MasterContract.Resources.CONTENT_URI;
					cpo = ContentProviderOperation.newDelete(uri).withSelection("id=? AND version=?",
						new String[] { String.valueOf(resource_id), String.valueOf(resource_version) });
					oplist.add(cpo.build());

					File fileFull = getFile(true, new IdVersion().setId(resource_id).setVersion(1), null);
					File fileFullPdf = getFile(true, new IdVersion().setId(resource_id).setVersion(1), "application/pdf");
					File filePreviewFull = getFile(false, new IdVersion().setId(resource_id).setVersion(1), null);
					File filePreviewFullPdf = getFile(false, new IdVersion().setId(resource_id).setVersion(1), "application/pdf");

					fileFull.delete();
					fileFullPdf.delete();
					filePreviewFull.delete();
					filePreviewFullPdf.delete();

					TagWrapper tagwrapper = new TagWrapper();
					tagwrapper.delete(oplist, resource_id, resource_version);
				}
			}
		}
	}


	/*******************************************************

	 void deleteIfDirty(...)

	 *******************************************************/
	void deleteIfDirty(@NonNull SQLiteDatabase db, long target_id, long target_version) throws SQLException
	{
		// Select the resources of this target version whose only mapping is to this target version;
		// the dirty ones among them are deleted below.

		String query;

		// The join counts each resource's mapping rows across all targets. Example: resource 7 v1
		// mapped to targets 3 and 4 counts 2 and is skipped; resource 8 v1 mapped only to target 3
		// v2 counts 1 and is deleted if it is dirty.
		query =	"SELECT r.resource_id resource_id, r.resource_version resource_version, r.dirty dirty " +
			"FROM " +
			" (SELECT resource_id, resource_version, dirty FROM resource_map WHERE target_id=" + target_id + " AND target_version=" + target_version + ") r " +
			" LEFT JOIN " +
			" resource_map r2  ON  (r.resource_id=r2.resource_id AND r.resource_version=r2.resource_version) " +
			" GROUP BY r.resource_id, r.resource_version HAVING COUNT(r2.resource_id)=1;";

		Uri uri0 = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter ("rawquery", query).build();

		try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri0, null, null, null, null))
		{
			while (c != null && c.moveToNext())
			{
				long resource_id = c.getLong(c.getColumnIndexOrThrow("resource_id"));
				long resource_version = c.getLong(c.getColumnIndexOrThrow("resource_version"));
				long dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));

				// delete if dirty
				if (dirty > 0)
				{
					// Recurse
					deleteIfDirty(db, resource_id, resource_version);

					// Runs after the recursion, so children go before their parent row.
					SQLiteStatement statement_delete = db.compileStatement(DELETE);
					statement_delete.bindLong(1, resource_id);
					statement_delete.bindLong(2, resource_version);
					statement_delete.executeUpdateDelete();

					TagWrapper tagwrapper = new TagWrapper();
					tagwrapper.delete(db, resource_id, resource_version);
				}
			}
		}

		// Finally, delete all of the resource_maps associated with this target version.
		SQLiteStatement statement_delete_map = db.compileStatement(DELETE_MAP_TID_TVERSION);
		// Runs after the loop, so resources that are clean or shared lose this mapping but keep
		// their rows.
		statement_delete_map.bindLong(1, target_id);
		statement_delete_map.bindLong(2, target_version);
		statement_delete_map.executeUpdateDelete();
	}

	/**
	 * Queued form of deleteIfDirty. The query reads the live resource_map, and the recursive call
	 * still finds the child mappings because the queued deletes are not applied yet. The mapping
	 * delete for this target is queued after those of its children.
	 */
	void deleteIfDirty(ArrayList<ContentProviderOperation> oplist, long target_id, long target_version) throws SQLException
	{
		String query = "SELECT r.resource_id resource_id, r.resource_version resource_version, r.dirty dirty " +
			"FROM " +
			" (SELECT resource_id, resource_version, dirty FROM resource_map WHERE target_id=" + target_id + " AND target_version=" + target_version + ") r " +
			" LEFT JOIN " +
			" resource_map r2  ON  (r.resource_id=r2.resource_id AND r.resource_version=r2.resource_version) " +
			" GROUP BY r.resource_id, r.resource_version HAVING COUNT(r2.resource_id)=1;";

		Uri uri0 = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter ("rawquery", query).build();

		try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri0, null, null, null, null))
		{
			while (c != null && c.moveToNext())
			{
				long resource_id = c.getLong(c.getColumnIndexOrThrow("resource_id"));
				long resource_version = c.getLong(c.getColumnIndexOrThrow("resource_version"));
				long dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));

				// delete if dirty
				if (dirty > 0)
				{
					// Recurse
					deleteIfDirty(oplist, resource_id, resource_version);

					Uri uri = MasterContract.Resources.CONTENT_URI;
					ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(uri).withSelection("id=? AND version=?",
						new String[] { String.valueOf(resource_id), String.valueOf(resource_version) });
					oplist.add(cpo.build());

					TagWrapper tagwrapper = new TagWrapper();
					tagwrapper.delete(oplist, resource_id, resource_version);
				}
			}
		}

		// Finally, delete all of the resource_maps associated with this target version.
		Uri uri = MasterContract.ResourceMap.CONTENT_URI;
		ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(uri).withSelection("target_id=? AND target_version=?",
			new String[] { String.valueOf(target_id), String.valueOf(target_version) });
		oplist.add(cpo.build());
	}


	/*******************************************************

	 static boolean compareResources(...)

	 *******************************************************/
	static boolean compareResources(@Nullable Resource oldres, @Nullable Resource newres)
	{
		// True only when both copies match on id, version, owner, tags and child resources (lists
		// compared regardless of order), deleted flag, mime, dimensions, size and payload.
		// Payloads are compared by size and body hash when both sides have one. A payload present
		// only in the new copy counts as a change only if it has a body, and one present only in
		// the old copy is not compared. A null argument gives false.
		if (oldres == null || newres == null)
			return false;

		if (
			oldres.getId() != newres.getId() ||
				oldres.getVersion() != newres.getVersion() ||
				oldres.getOwner_id() != newres.getOwner_id() ||
				!Utils.compareListsRegardlessOfOrder(oldres.getTags(), newres.getTags())
			)
			return false;

		boolean old_present = oldres.isSetMime();
		boolean new_present = newres.isSetMime();
		// Both mimes unset count as equal and exactly one set counts as different; when both are
		// set, String.equals decides. Example: "image/png" against an unset mime differs.
		boolean mimeDiffers = (
			(old_present || new_present) &&
				!(
					old_present &&
						new_present &&
						oldres.getMime().equals(newres.getMime())
				)
		);

		if (
			mimeDiffers ||
				oldres.getWidth_px() != newres.getWidth_px() ||
				oldres.getHeight_px() != newres.getHeight_px() ||
				oldres.getSizebytes() != newres.getSizebytes()
			)
			return false;

		old_present = oldres.isSetPreview();
		new_present = newres.isSetPreview();
		if (old_present && new_present)
		{
			if (oldres.getPreview().getSize() != newres.getPreview().getSize() ||
				!Arrays.equals(oldres.getPreview().getBodyHash(), newres.getPreview().getBodyHash()))
				return false;
		} else if (!old_present && new_present)
		{
			if (newres.getPreview().getBody() != null)
				return false;
		}

		old_present = oldres.isSetFull();
		new_present = newres.isSetFull();
		if (old_present && new_present)
		{
			if (oldres.getFull().getSize() != newres.getFull().getSize() ||
				!Arrays.equals(oldres.getFull().getBodyHash(), newres.getFull().getBodyHash()))
				return false;
		} else if (!old_present && new_present)
		{
			if (newres.getFull().getBody() != null)
				return false;
		}

		if (
			oldres.getDeleted() != newres.getDeleted() ||
				!Utils.compareListsRegardlessOfOrder(oldres.getResources(), newres.getResources())
			)
			return false;

		return true;
	}

	/*******************************************************

	 static boolean compareResourceData(...)

	 *******************************************************/
	static boolean compareResourceData(@Nullable Resource oldres, @Nullable Resource newres)
	{
		// Compares only the payload, with the same preview and full rules as compareResources,
		// leaving metadata, tags and children out. Example: stored full size 100 with hash H and
		// new full size 100 with hash H give true even when the width changed.
		if (oldres == null || newres == null)
			return false;

		boolean old_present;
		boolean new_present;
		old_present = oldres.isSetPreview();
		new_present = newres.isSetPreview();
		if (old_present && new_present)
		{
			if (oldres.getPreview().getSize() != newres.getPreview().getSize() ||
				!Arrays.equals(oldres.getPreview().getBodyHash(), newres.getPreview().getBodyHash()))
				return false;
		} else if (!old_present && new_present)
		{
			if (newres.getPreview().getBody() != null)
				return false;
		}

		old_present = oldres.isSetFull();
		new_present = newres.isSetFull();
		if (old_present && new_present)
		{
			if (oldres.getFull().getSize() != newres.getFull().getSize() ||
				!Arrays.equals(oldres.getFull().getBodyHash(), newres.getFull().getBodyHash()))
				return false;
		} else if (!old_present && new_present)
		{
			if (newres.getFull().getBody() != null)
				return false;
		}

		return true;
	}

	/*******************************************************

	 static boolean canBackfill(...)

	 *******************************************************/
	static boolean canBackfill(@Nullable Resource oldres, @Nullable Resource newres)
	{
		// True only when id, version, owner, tags, mime, dimensions and size match and the new
		// copy supplies a body the stored one lacks, checking the preview first and then the full
		// payload. Where both sides have the Data, its size and hash must match. In every other
		// case the result is false, so the sync write leaves the stored row alone. Example: stored
		// full with size 100, hash H and no body, incoming full with the same size and hash and a
		// body, gives true.
		if (oldres == null || newres == null)
			return false;

		if (
			oldres.getId() != newres.getId() ||
				oldres.getVersion() != newres.getVersion() ||
				oldres.getOwner_id() != newres.getOwner_id() ||
				!Utils.compareListsRegardlessOfOrder(oldres.getTags(), newres.getTags())
			)
			return false;

		if(
			!oldres.getMime().equals(newres.getMime()) ||
				oldres.getWidth_px() != newres.getWidth_px() ||
				oldres.getHeight_px() != newres.getHeight_px() ||
				oldres.getSizebytes() != newres.getSizebytes()
			)
			return false;

		boolean old_present = oldres.isSetPreview();
		boolean new_present = newres.isSetPreview();
		if (old_present && new_present)
		{
			if (oldres.getPreview().getSize() != newres.getPreview().getSize() ||
				!Arrays.equals(oldres.getPreview().getBodyHash(), newres.getPreview().getBodyHash()))
				return false;

			// A backfilled preview returns true here, before the full payload is looked at.
			if(oldres.getPreview().getBody() == null && newres.getPreview().getBody() != null)
				return true;
		} else if (!old_present && new_present)
		{
			if (newres.getPreview().getBody() != null)
				return true;
		}

		old_present = oldres.isSetFull();
		new_present = newres.isSetFull();
		if (old_present && new_present)
		{
			if (oldres.getFull().getSize() != newres.getFull().getSize() ||
				!Arrays.equals(oldres.getFull().getBodyHash(), newres.getFull().getBodyHash()))
				return false;

			if(oldres.getFull().getBody() == null && newres.getFull().getBody() != null)
				return true;
		} else if (!old_present && new_present)
		{
			if (newres.getFull().getBody() != null)
				return true;
		}

		if(oldres.getDeleted() != newres.getDeleted())
			return false;
		else
			return false; // There is nothing new in the new resource that could cause a backfill
	}
}
