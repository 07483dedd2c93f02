/*
 * Reads a zip archive that may be split across several sibling files. The constructor opens the
 * given file as an ordinary ZipFile; when no volume.id entry carries a comment, every method falls
 * through to ZipFile. Otherwise that comment gives a volume number, optionally ending in :last,
 * and the constructor closes the base file, scans the directory with PartsNameFilter, records each
 * volume by number and merges same-named entries into one ZipEntryEx. Entry streams then read
 * volume by volume, opening each volume's ZipFile on demand through openVolume and releasing it
 * through closeVolume, which share a reference count per Volume.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.server.CMException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MultiVolumeZipFile extends ZipFile
{
    /**
     * Records the span of volumes holding an entry's pieces and their summed uncompressed size,
     * which the overridden getSize returns in place of the first piece's size.
     */
    private class ZipEntryEx extends ZipEntry
    {

        ZipEntryEx(ZipEntry entry, int vol)
        {
            super(entry);
            firstVol_ = vol;
            lastVol_ = vol;
            size_ = entry.getSize();
        }

        void extend(ZipEntry entry, int vol)
        {
            // Pieces must come from consecutive volumes in ascending order; an entry found in
            // volumes 0 and 2 but not 1 throws IndexOutOfBoundsException.
            if(vol != lastVol_ + 1)
            {
                throw new IndexOutOfBoundsException();
            } else
            {
                size_ += entry.getSize();
                setCompressedSize(getCompressedSize() + entry.getCompressedSize());
                lastVol_ = vol;
                return;
            }
        }

        public long getSize()
        {
            return size_;
        }

        int getFirstVolume()
        {
            return firstVol_;
        }

        int getLastVolume()
        {
            return lastVol_;
        }

        private int firstVol_;
        private int lastVol_;
        private long size_;
    }

    /**
     * Streams one entry by chaining its per-volume piece streams from the first to the last
     * volume, holding one volume reference at a time.
     */
    private class ZipFileInputStream extends InputStream
    {

        private boolean openInputStream(int volume)
            throws IOException
        {
            // Returns false past the entry's span, which read turns into end of data.
            if(volume < zipEntry_.getFirstVolume() || volume > zipEntry_.getLastVolume())
                return false;
            // Closes the previous piece and releases its volume before switching, so this stream
            // keeps only its current volume counted.
            if(zipStream_ != null)
            {
                zipStream_.close();
                closeVolume(volume_);
            }
            volume_ = volume;
            ZipFile zip = openVolume(volume_);
            ZipEntry ze = zip.getEntry(zipEntry_.getName());
            zipStream_ = zip.getInputStream(ze);
            return true;
        }

        ZipFileInputStream(ZipEntryEx entry)
            throws IOException
        {
            zipEntry_ = entry;
            isOpen = openInputStream(entry.getFirstVolume());
        }

        public int read(byte buf[], int off, int len)
            throws IOException
        {
            if(len < 0 || off < 0 || off + len > buf.length)
                throw new IndexOutOfBoundsException();
            int n = zipStream_.read(buf, off, len);
            // A zero-byte read is passed through as is; only -1 moves on to the next volume.
            if(n >= 0)
                return n;
            // end of this volume, continue with the next one
            if(!openInputStream(volume_ + 1))
                return n;
            else
                return zipStream_.read(buf, off, len);
        }

        public int read()
            throws IOException
        {
            byte b[] = new byte[1];
            int n;
            while((n = read(b, 0, 1)) == 0) ;
            // Masks the byte to 0..255 so that -1 stays reserved for end of data.
            return n != -1 ? (b[0] & 0xff) : -1;
        }

        public long skip(long count)
            throws IOException
        {
            if(count == 0L)
                return 0L;
            // The current piece's skip can stop at its end; a zero result falls back to reading
            // one byte, which crosses into the next volume, and -1 is returned once nothing is
            // left.
            long n = zipStream_.skip(count);
            if(n == 0L)
                return read() == -1 ? -1L : 1L;
            else
                return n;
        }

        public int available()
            throws IOException
        {
            return zipStream_.available();
        }

        public void close()
            throws IOException
        {
            // isOpen keeps a second close from releasing the volume reference twice.
            if(isOpen)
            {
                zipStream_.close();
                closeVolume(volume_);
                isOpen = false;
            }
        }

        private InputStream zipStream_;
        private ZipEntryEx zipEntry_;
        private int volume_;
        private boolean isOpen;
    }



    public MultiVolumeZipFile(String s)
        throws IOException, CMException
    {
        this(new File(s));
    }

    public MultiVolumeZipFile(File file)
        throws IOException, CMException
    {
        super(file);
        // A plain archive, or a volume.id entry without a comment, stays a single-file ZipFile.
        if(getVolumeMarker(this) == null)
        {
            return;
        } else
        {
            isMultivolume_ = true;
            archiveName_ = file.getPath();
            // The base handle is closed here; from now on every read goes through the Volume list,
            // and the directory scan picks up the given file again by its exact name.
            super.close();

            ArrayList<ArrayList<ZipEntry>> unsortedEntries = new ArrayList<ArrayList<ZipEntry>>();
            volumes_ = new ArrayList<Volume>();
            try 
            {
                findAllVolumes(file, unsortedEntries);
                createEntriesMap(unsortedEntries);
            }
            catch(IOException e) 
            {
                close();
                throw e;
            }
            catch(CMException e) 
            {
                close();
                throw e;
            }
            catch(InternalError er)
            {
                // An InternalError raised while scanning volumes is reported as a bad archive
                // naming the file.
                throw new CMException("cmArchiveBad", new CMException.Parm("Archive", file.getName()));
            }
            return;
        }
    }

    public String getName()
    {
        if(!isMultivolume_)
            return super.getName();
        else
            return archiveName_;
    }

    public int size()
    {
        if(!isMultivolume_)
            return super.size();
        else
            return entries_.size();
    }

    public ZipEntry getEntry(String name)
    {
        if(!isMultivolume_)
        {
            return super.getEntry(name);
        } else
        {
            return entries_.get(name);
        }
    }

    public Enumeration<? extends ZipEntry> entries()
    {
        if(!isMultivolume_)
            return super.entries();
        else
            return new Enumeration<ZipEntry>() {

                public boolean hasMoreElements()
                {
                    return it_.hasNext();
                }

                public ZipEntry nextElement()
                    throws NoSuchElementException
                {
                    return it_.next();
                }

                private Iterator<ZipEntry> it_;
            
                {
                    it_ = entries_.values().iterator();
                }
            };
    }

    public InputStream getInputStream(ZipEntry entry)
        throws IOException
    {
        if(!isMultivolume_)
            return super.getInputStream(entry);
        // Only the exact ZipEntryEx instance held in entries_ is accepted; an entry built
        // elsewhere with the same name yields null instead of a stream.
        if(!(entry instanceof ZipEntryEx))
            return null;
        else
            if(entry != entries_.get(entry.getName()))
                return null;
            else
            return new ZipFileInputStream((ZipEntryEx)entry);
    }

    public void close()
        throws IOException
    {
        if(!isMultivolume_)
        {
            super.close();
        } else if(volumes_ != null)
        {
            // Closes each volume's ZipFile regardless of its reference count, then drops both
            // maps.
            for(int i = 0; i < volumes_.size(); i++)
            {
                Volume volume = volumes_.get(i);
                if(volume != null)
                    safeCloseZip(volume.zip);
            }

            entries_ = null;
            volumes_ = null;
        }
    }

    private ZipFile openVolume(int i)
        throws IOException
    {
        Volume volume = volumes_.get(i);
        // Reference counting lets several entry streams share one ZipFile per volume: the first
        // caller opens it and later callers reuse it.
        volume.refCount++;
        if(volume.refCount == 1)
        {
            if(volume.zip != null)
                throw new IllegalStateException("volume is already opened");
            volume.zip = new ZipFile(volume.file);
        }
        if(volume.zip == null)
            throw new IllegalStateException("volume is not opened");
        else
            return volume.zip;
    }

    private void closeVolume(int i)
        throws IOException
    {
        Volume volume = volumes_.get(i);
        if(volume.zip == null)
        {
            throw new IllegalStateException("volume is already closed");
        } else
        {
            // The ZipFile is closed only when the last user releases it; releasing a volume that
            // has no open ZipFile is rejected.
            volume.refCount--;
            if(volume.refCount == 0)
            {
                volume.zip.close();
                volume.zip = null;
            }
            return;
        }
    }

    static String getVolumeMarker(ZipFile zip)
    {
        ZipEntry entry = zip.getEntry("volume.id");
        if(entry != null)
            return entry.getComment();
        else
            return null;
    }

    static int getVolumeNumber(ZipFile zfile)
    {
        String marker = getVolumeMarker(zfile);
        if(marker != null)
        {
            // A marker such as 3:last yields 3; a missing or non-numeric marker yields -1, which
            // findAllVolumes treats as not being a volume.
            String lastVolume = ":last";
            if(marker.endsWith(lastVolume))
                marker = marker.substring(0, marker.length() - lastVolume.length());
            try
            {
                return Integer.parseInt(marker);
            }
            catch(NumberFormatException nfe)
            {
                return -1;
            }
        } else
        {
            return -1;
        }
    }

    static boolean isLastVolume(ZipFile zfile)
    {
        String marker = getVolumeMarker(zfile);
        if(marker != null && marker.endsWith(":last"))
            return true;
        else
            return false;
    }

    static ArrayList<ZipEntry> createListOfEntries(ZipFile zip)
    {
        ArrayList<ZipEntry> result = new ArrayList<ZipEntry>();
        Enumeration<? extends ZipEntry> en = zip.entries();
        // Collects the entries eagerly because the scan closes the ZipFile right after this call.
        for(; en.hasMoreElements(); result.add((ZipEntry)en.nextElement()));
        return result;
    }

    private void createEntriesMap(ArrayList<ArrayList<ZipEntry>> unsortedEntries)
    {
        entries_ = new HashMap<String, ZipEntry>();
        // unsortedEntries is indexed by volume number, so this loop visits volume 0, 1, 2 in turn
        // and extends split entries in ascending order, as extend requires.
        for(int i = 0; i < unsortedEntries.size(); i++)
        {
            ArrayList<ZipEntry> list = unsortedEntries.get(i);
            for(Iterator<ZipEntry> iterator = list.iterator(); iterator.hasNext();)
            {
                ZipEntry entry = iterator.next();
                String name = entry.getName();
                if(name.equals("volume.id"))
                    continue;
                // an entry split across volumes is merged into one
                if(entries_.containsKey(name))
                {
                    ((ZipEntryEx)entries_.get(name)).extend(entry, i);
                    continue;
                }
                entries_.put(name, new ZipEntryEx(entry, i));
            }

        }

    }

    private void findAllVolumes(File file, ArrayList<ArrayList<ZipEntry>> unsortedEntries)
        throws CMException, IOException
    {
        String parent = file.getParent();
        // A bare file name has no parent, so the scan uses the current directory.
        if(parent == null)
            parent = ".";
        File files[] = (new File(parent)).listFiles(new PartsNameFilter(file.getName()));
        boolean haveLast = false;
        ZipFile zip = null;
        try
        {
        	for(int i = 0; i < files.length; i++)
        	{
            	zip = new ZipFile(files[i]);
            	int idx = getVolumeNumber(zip);
            	if(idx >= 0)
            	{
                	if(isLastVolume(zip))
                    	haveLast = true;
                	// Pads both lists with nulls up to idx so that they stay parallel and indexed
                	// by volume number; finding volume 2 first grows each list to three slots. A
                	// later file with the same number replaces the earlier one.
                	for(; volumes_.size() <= idx; unsortedEntries.add(null))
                    	volumes_.add(null);

                	Volume volume = new Volume();
                	volume.file = files[i];
                	volumes_.set(idx, volume);
                	unsortedEntries.set(idx, createListOfEntries(zip));
            	}
            	zip.close();
            	zip = null;
        	}
        }
        catch(IOException ioex)
        {
        	safeCloseZip(zip);
        	throw ioex;
        }
        // Fails unless some volume is marked :last and every slot from 0 to the highest number is
        // filled, so numbering must start at 0 with no gaps.
        if(!haveLast)
            throw new CMException("cmDeployVolumeMissing");
        checkForMissingVolume(volumes_);
    }

    private static void safeCloseZip(ZipFile zip)
    {
        if(zip != null)
            try
            {
                zip.close();
            }
            catch(IOException e) { }
    }

    private static void checkForMissingVolume(ArrayList<Volume> volumes)
        throws CMException
    {
        for(int i = 0; i < volumes.size(); i++)
            if(volumes.get(i) == null)
                throw new CMException("cmDeployVolumeMissing");

    }

    private ArrayList<Volume> volumes_;
    private HashMap<String, ZipEntry> entries_;
    private boolean isMultivolume_;
    private String archiveName_;

    /**
     * One slot per volume number; openVolume and closeVolume keep zip non-null only while refCount
     * is above zero.
     */
    private static class Volume 
    {
        File file;
        ZipFile zip;
        int refCount;
    }

    private static class PartsNameFilter implements FilenameFilter
    {

        public boolean accept(File dir, String name)
        {
            // For deploy.zip the pattern is deploy.z: deploy.zip passes by exact name, deploy.z01
            // passes because 01 parses as an int, and deploy.zap or a bare deploy.z are rejected.
            if(!name.startsWith(pattern_))
                return false;
            if(name.equals(name_))
                return true;
            String ext = name.substring(pattern_.length());
            try
            {
                Integer.parseInt(ext);
            }
            catch(NumberFormatException nfe)
            {
                return false;
            }
            return true;
        }
        public PartsNameFilter(String name)
            throws CMException
        {
            name_ = name;
            int dot = name.lastIndexOf('.');
            // Requires a dot followed by at least one character; names such as archive or archive.
            // have no usable extension and are reported as a missing volume.
            if(dot == -1 || name.length() < dot + 2)
            {
                throw new CMException("cmDeployVolumeMissing");
            } else
            {
                // the base name plus the first character of the extension
                String pattern = name.substring(0, dot + 2);
                pattern_ = pattern;
                return;
            }
        }

        private String pattern_;
        private String name_;
    }

}
