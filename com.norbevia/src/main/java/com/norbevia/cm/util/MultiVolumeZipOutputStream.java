/*
 * Writes a ZIP archive split over numbered volume files, each a complete ZIP of its own, and rolls
 * to a new file when the current one reaches its entry-count or size limit. The inherited entry
 * and write calls are redirected to a per-volume ZipOutputStream. Bytes already sent to its
 * DataOutputStream, plus an estimate of the central directory, decide when to roll over. An entry
 * cut by a rollover goes on in the next volume as a continuation entry with the same name. Every
 * volume except a lone one ends with a volume.id marker entry.
 */
package com.norbevia.cm.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MultiVolumeZipOutputStream extends ZipOutputStream {
  /**
   * Name of the marker entry that putVolumeMarker adds to the end of each volume.
   */
  public final static String VOLUME_ID = "volume.id";
  public final static String DATA_FILE = "data/0.dat";
  public static final String LAST_VOLUME = ":last";

  /**
   * Stays below the 16-bit ZIP entry count, leaving room for the marker entry.
   */
  private static final int  MAX_ENTRY_COUNT = 65533; // 64K - 3
  private static final long MAX_ENTRY_SIZE  = 2147483647L; // 2GB - 1
  /**
   * Default volume size and the upper bound accepted by setVolumeSize.
   */
  private static final long MAX_VOLUME_SIZE = 2147450879L; // 2GB - 32K - 1

  private String             parentPath_;
  private String             name_;
  private ZipOutputStream    zipStream_;
  private DataOutputStream   dataStream_;
  /**
   * The caller's currently open entry, or null between entries.
   */
  private ZipEntry           lastEntry_;
  /**
   * Continuation piece of lastEntry_ in the current volume; its sizes are added to lastEntry_ once
   * it is finished.
   */
  private ZipEntry           contEntry_;

  /**
   * Starts at -1, so the first openNewVolume makes volume 0, which uses the unnumbered file name.
   */
  private int volume_      = -1;
  private int entryCount_;
  /**
   * Uncompressed bytes of the open entry written to the current volume only; reset on each
   * rollover.
   */
  private long entrySize_;
  /**
   * Estimated central directory bytes for the entries in the current volume.
   */
  private long dirSize_;
  private long volumeSize_ = MAX_VOLUME_SIZE;
  /**
   * Kept so that each new volume's stream gets the same method and level.
   */
  private int level_ = Deflater.DEFAULT_COMPRESSION;
  private int method_ = Deflater.DEFLATED;
  
  public MultiVolumeZipOutputStream(String name) throws IOException {
    this(new File(name));
  }

  public MultiVolumeZipOutputStream(File file) throws IOException {
    // All overridden methods write through zipStream_, so the archive bytes never reach the stream
    // given to the superclass.
    super(new ByteArrayOutputStream());

    parentPath_ = file.getParent();
    if (parentPath_ == null)
      parentPath_ = ".";
    name_ = file.getName();
    // A name without an extension gets one, for example "backup" becomes "backup.zip", because
    // volume names are built from the characters after the dot.
    if (name_.lastIndexOf('.') == -1)
      name_ += ".zip";
    // Removes leftover volumes with the same base name first, so files from an earlier, longer
    // archive don't mix with the new one.
    deleteAllVolumes(file);

    openNewVolume();
  }

  public void setVolumeSize(long size) {
    if ((size > MAX_VOLUME_SIZE) || (size < 0))
      throw new IllegalArgumentException("invalid ZIP volume size");
    volumeSize_ = size;
  }

  public long getVolumeSize() {
    return volumeSize_;
  }

  public void close() throws IOException {
    finish();
  }

  /**
   * Applies only to the volume being written, since the comment is not kept for later volumes.
   */
  public void setComment(String comment) {
    zipStream_.setComment(comment);
  }

  public void setMethod(int method) {
    zipStream_.setMethod(method);
    method_ = method;
  }

  public void setLevel(int level) {
    zipStream_.setLevel(level);
    level_ = level;
  }

  public void putNextEntry(ZipEntry entry) throws IOException {
    if (lastEntry_ != null)
      closeEntry();

    // A full volume rolls over before the entry is put. lastEntry_ is null here, so no
    // continuation entry is made.
    if (entryCount_ == MAX_ENTRY_COUNT) {
      openNewVolume();
    } else {
      dirSize_ += getEntrySize(entry);
      // The entryCount_ check keeps an entry that alone exceeds the limit from opening empty
      // volume after empty volume.
      if ((dirSize_ + dataStream_.size() >= volumeSize_) && (entryCount_ != 0))
        openNewVolume();
    }
    zipStream_.putNextEntry(entry);

    lastEntry_ = entry;
    entrySize_ = 0;
    entryCount_++;
  }

  public void closeEntry() throws IOException {
    zipStream_.closeEntry();

    if (contEntry_ != null) {
      updateEntrySize();
      contEntry_ = null;
    }

    lastEntry_ = null;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    // Rolls over mid-entry only once the entry already holds data; the open entry then continues
    // in the new volume.
    if ((dirSize_ + dataStream_.size() >= volumeSize_) && (entrySize_ != 0))
      openNewVolume();

    int overflowLength = 0;
    // Example: with entrySize_ at MAX_ENTRY_SIZE minus 10 and len 100, 10 bytes go here and the
    // other 90 go to a new volume.
    if (entrySize_ + len > MAX_ENTRY_SIZE) {
      overflowLength = (int)(len - (MAX_ENTRY_SIZE - entrySize_));
      len = (int)(MAX_ENTRY_SIZE - entrySize_);
    }

    zipStream_.write(b, off, len);
    entrySize_ += len;

    if (overflowLength != 0) {
      openNewVolume();
      zipStream_.write(b, off + len, overflowLength);
      entrySize_ += overflowLength;
    }
  }

  public void finish() throws IOException {
    // Makes repeated finish or close calls do nothing.
    if (zipStream_ == null) // finish has already been called
      return;

    if (lastEntry_ != null)
      closeEntry();

    // The marker has to be put before finishing, because finish writes the central directory.
    putVolumeMarker(true);
    zipStream_.finish();
    zipStream_.close();

    zipStream_ = null;
  }

  private void updateEntrySize() {
    // Caps the total at the largest 32-bit unsigned size.
    long size = lastEntry_.getSize() + contEntry_.getSize();
    if (size > 0xffffffffL)
      size = 0xffffffffL;
    lastEntry_.setSize(size);
    lastEntry_.setCompressedSize(lastEntry_.getCompressedSize() +
                                 contEntry_.getCompressedSize());
  }

  private void openNewVolume() throws IOException {
    if (zipStream_ != null) {
      // Putting the marker implicitly closes any open piece, so its sizes are known before the
      // updateEntrySize call below.
      putVolumeMarker(false);
      zipStream_.finish();
      zipStream_.close();
    }

    String name = name_;

    volume_++;
    if (volume_ != 0) {
      int dot = name_.lastIndexOf('.');
      String ext = String.valueOf(volume_);
      if (ext.length() == 1)
        ext = "0" + ext;
      // Example: volume 1 of "backup.zip" is "backup.z01"; volume 12 is "backup.z12".
      name = name_.substring(0, dot + 2) + ext;
    }
    File file = new File(parentPath_, name);

    // DataOutputStream counts the bytes written through it, and size() feeds the rollover checks.
    dataStream_ = new DataOutputStream(new BufferedOutputStream(new
      FileOutputStream(file), 32 * 1024));
    zipStream_ = new ZipOutputStream(dataStream_);
    dirSize_ = 0;
    entryCount_ = 0;
    entrySize_ = 0;

    if (contEntry_ != null) {
      updateEntrySize();
    }

    zipStream_.setMethod(method_);
    zipStream_.setLevel(level_);

    // An entry still open when the volume rolls over is reopened under the same name and method.
    // Its header is the only directory space counted so far.
    if (lastEntry_ != null) {
      contEntry_ = new ZipEntry(lastEntry_.getName());
      contEntry_.setMethod(lastEntry_.getMethod());
      zipStream_.putNextEntry(contEntry_);
      dirSize_ = getEntrySize(contEntry_);
      entryCount_ = 1;
    }
  }

  private int getEntrySize(ZipEntry entry) {
    // 46 is the fixed size of a ZIP central directory header; the name, comment and extra lengths
    // are added to it.
    int entrySize = 46;

    entrySize += entry.getName().length();
    if (entry.getComment() != null)
      entrySize += entry.getComment().length();
    if (entry.getExtra() != null)
      entrySize += entry.getExtra().length;
    return entrySize;
  }

  private void putVolumeMarker(boolean last) throws IOException {
    // A single-volume archive gets no marker, so it stays a plain ZIP.
    if ((volume_ == 0) && last)
      return;

    ZipEntry entry = new ZipEntry(VOLUME_ID);
    // Example: with three volumes the markers read "0", "1" and "2:last".
    String comment = String.valueOf(volume_);
    if (last)
      comment += LAST_VOLUME;
    entry.setComment(comment);
    zipStream_.putNextEntry(entry);
  }

  public static boolean deleteAllVolumes(File file) {
    String parentPath = file.getParent();
    if (parentPath == null)
      parentPath = ".";

    String name = file.getName();
    if (name.lastIndexOf('.') == -1)
      name += ".zip";

    boolean result = true;

    int dot = name.lastIndexOf('.');
    // For "backup.zip" the pattern is "backup.z", which matches the numbered volume names.
    String pattern = name.substring(0, dot + 2);

    String list[] = new File(parentPath).list();
    for (int i = 0; i < list.length; i++) {
      boolean deleteFile = false;
      if (list[i].startsWith(pattern)) {
        if (list[i].equals(name))
          deleteFile = true;
        else
          deleteFile = extensionEndsInNumber(list[i], dot + 2);
      }
      if (deleteFile) {
        // Returns false if any delete fails; it stays true when nothing matched.
        result = new File(parentPath, list[i]).delete() && result;
      }
    }

    return result;
  }

  private static boolean extensionEndsInNumber(String name, int dot) {
    // The characters after the pattern must parse as an int, so "backup.z03" is deleted but
    // "backup.zap" is not.
    String ext = name.substring(dot);
    try {
      Integer.parseInt(ext);
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }
}
