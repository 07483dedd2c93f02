/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.tempcache): a cache of temporary
 * files on disk, limited by size (the least recently used entries go first) and by the time an
 * entry may stay unused. Entry metadata: "tempFileCacheKey" (the key) and "tempFileDataSize" (a
 * Long, the size of the data written; -1 while unknown).
 */
package com.norbevia.cmutils.tempcache;

import com.norbevia.cmutils.config.ConfigurationException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

public class CMTempFileLRUCacheBase implements CMTempFileCacheBase
{
	private static final String KEY = "tempFileCacheKey";
	private static final String DATA_SIZE = "tempFileDataSize";

	private final CMTempFileFactory factory;
	private final IntSupplier maxSizeK;
	private final long lifeTimeMillis;
	// in access order, so the least recently used entry comes first
	private final LinkedHashMap<Object, CMTempFile> entries = new LinkedHashMap<Object, CMTempFile>(16, 0.75f, true);

	/**
	 * @param maxSizeK the most the files may hold together, in KB
	 * @param fileLifeTimeMinutes how long an entry may stay unused
	 */
	public CMTempFileLRUCacheBase(CMTempFileFactory factory, final int maxSizeK, int fileLifeTimeMinutes)
	{
		this(factory, new IntSupplier()
		{
			public int getAsInt()
			{
				return maxSizeK;
			}
		}, fileLifeTimeMinutes);
	}

	/**
	 * The size limit is read on each use, so a changed setting takes effect at once.
	 */
	public CMTempFileLRUCacheBase(CMTempFileFactory factory, IntSupplier maxSizeK, int fileLifeTimeMinutes)
	{
		this.factory = factory;
		this.maxSizeK = maxSizeK;
		this.lifeTimeMillis = fileLifeTimeMinutes * 60000L;
	}

	public boolean add(Object key, String filePath, boolean lockEntry)
	{
		File path = new File(filePath);
		if (!path.isFile())
			return false;
		CMTempFile file = new CMTempFile(path, factory, false);
		file.incrContentSize((int) Math.min(Integer.MAX_VALUE, path.length()));
		file.setMetadata(DATA_SIZE, Long.valueOf(file.getContentSize()));
		synchronized (this)
		{
			freeSpaceForBytes((int) Math.min(Integer.MAX_VALUE, file.getContentSize()));
			addEntry(key, file, lockEntry);
		}
		return true;
	}

	public CMTempFile add(Object key, InputStream dataStream, String contentType, boolean lockAndReturn)
			throws ConfigurationException
	{
		return add(key, new CMTempDataReaderWriter(dataStream), contentType, lockAndReturn);
	}

	/**
	 * Writes all the data to a new file, then adds it under the key (replacing an older entry).
	 * A failure while writing deletes the file.
	 */
	public CMTempFile add(Object key, CMTempDataReaderWriter dataReaderWriter, String contentType, boolean lockAndReturn)
			throws ConfigurationException
	{
		CMTempFile file = null;
		try
		{
			file = factory.createCMTempFile(0);
			OutputStream out = file.getOutputStream();
			try
			{
				dataReaderWriter.prepareForWriting(out);
				dataReaderWriter.prepareForReading();
				int read;
				while ((read = dataReaderWriter.readChunk()) > 0)
				{
					freeSpaceForBytes((int) Math.min(Integer.MAX_VALUE, file.getContentSize() + read));
					file.incrContentSize(read);
					dataReaderWriter.writeChunk(read);
				}
				dataReaderWriter.flush();
			}
			finally
			{
				dataReaderWriter.close();
				file.close();
			}
		}
		catch (Exception e)
		{
			if (file != null)
				file.getFile().delete();
			throw new ConfigurationException("The data for " + key + " cannot be written to a temporary file", e);
		}
		file.setMetadata(DATA_SIZE, Long.valueOf(file.getContentSize()));
		CMTempFile entry = addEntry(key, file, lockAndReturn);
		return lockAndReturn ? entry : null;
	}

	public synchronized CMTempFile get(Object key)
	{
		removeExpired();
		CMTempFile file = entries.get(key);
		if (file != null)
		{
			file.lastUse = System.currentTimeMillis();
			file.users++;
		}
		return file;
	}

	public synchronized boolean remove(Object key)
	{
		CMTempFile file = entries.remove(key);
		if (file == null)
			return false;
		releaseTempFile(file);
		return true;
	}

	public synchronized void removeAll()
	{
		for (Object key : new ArrayList<Object>(entries.keySet()))
			remove(key);
	}

	/**
	 * The size of the data kept under the key, or -1 when it is unknown or there is no entry.
	 */
	public synchronized long getDecryptedDataSize(Object key)
	{
		CMTempFile file = entries.get(key);
		Object size = file == null ? null : file.getMetadata(DATA_SIZE);
		return size instanceof Long ? ((Long) size).longValue() : -1;
	}

	/**
	 * Drops least recently used entries until the files plus the given bytes fit in the limit.
	 */
	public synchronized void freeSpaceForBytes(int bytes)
	{
		removeExpired();
		long limit = maxSizeK.getAsInt() * 1024L;
		long used = 0;
		for (CMTempFile file : entries.values())
			used += file.getContentSize();
		Iterator<Map.Entry<Object, CMTempFile>> it = entries.entrySet().iterator();
		while (used + bytes > limit && it.hasNext())
		{
			CMTempFile file = it.next().getValue();
			it.remove();
			used -= file.getContentSize();
			releaseTempFile(file);
		}
	}

	/**
	 * Records the size of a file that was written after it was added.
	 */
	public void bytesWritten(CMTempFile file)
	{
		file.setMetadata(DATA_SIZE, Long.valueOf(file.getContentSize()));
	}

	/**
	 * Puts the file in the cache under the key; an entry already there leaves the cache.
	 */
	protected synchronized CMTempFile addEntry(Object key, CMTempFile file, boolean lockEntry)
	{
		file.cache = this;
		file.setMetadata(KEY, key);
		file.lastUse = System.currentTimeMillis();
		if (lockEntry)
			file.users++;
		CMTempFile old = entries.put(key, file);
		if (old != null && old != file)
			releaseTempFile(old);
		return file;
	}

	protected synchronized boolean hasEntry(Object key)
	{
		return entries.containsKey(key);
	}

	protected Map<Object, CMTempFile> getEntries()
	{
		return Collections.unmodifiableMap(entries);
	}

	/**
	 * Called when the file leaves the cache: it is deleted now, or at its last release when it
	 * is still in use.
	 */
	protected synchronized void releaseTempFile(CMTempFile file)
	{
		file.removed = true;
		if (file.users <= 0)
			file.getFile().delete();
	}

	synchronized void release(CMTempFile file)
	{
		if (--file.users <= 0 && file.removed)
			file.getFile().delete();
	}

	private void removeExpired()
	{
		long oldest = System.currentTimeMillis() - lifeTimeMillis;
		Iterator<CMTempFile> it = entries.values().iterator();
		while (it.hasNext())
		{
			CMTempFile file = it.next();
			if (file.lastUse < oldest)
			{
				it.remove();
				releaseTempFile(file);
			}
		}
	}
}
