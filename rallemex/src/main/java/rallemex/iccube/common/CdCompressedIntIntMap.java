/*
 * Stores an int-to-int mapping, where 0 means no value, in one of two forms: a packed bit list
 * over a dense index range from a base index, or a hash map of entries. The static compress and
 * build methods scan the input for key and value bounds, estimate the bytes each form would take
 * and return the smaller one. save writes a type tag before each form's fields. The static restore
 * reads that tag first to pick which nested class reads the rest, so each save's field order must
 * match its restore.
 */
package rallemex.iccube.common;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdPackedBitList;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.io.IOException;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.mutable.MutableInt;

public interface CdCompressedIntIntMap extends CdIntIntMapReader{
  /**
   * Shared map with no entries, base index 0 and max index 0.
   */
  public static final CdCompressedIntIntMap EMPTY = new MapIntInt(-1, 0,0);
  public static final int BACKUP_TYPE_BIT_LIST = -101;
  public static final int BACKUP_TYPE_MAP = -102;
  
  public int getBackupType();
  public long sizeOf();
  public int getMaxIndex();
  public int getValue(int idx);
  public int nonNullSize();
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException;
  static CdCompressedIntIntMap restore(N_RestoreContext context, S_BackupInputStream in, S_SchemaDef schemaDef, int hierarchyIdx) throws IOException{
    final CdCompressedIntIntMap map;
    // The tag written first by save picks the reader; any other tag means the stream holds neither
    // form.
    final int backupType = in.readInt();
    switch (backupType) {
    case BACKUP_TYPE_MAP:{
      map = MapIntInt.restore(context, in, hierarchyIdx);
      break;
    }
    case BACKUP_TYPE_BIT_LIST:{
      map = BitList.restore(context, in, hierarchyIdx);
      break;
    }
    default:{
      throw new IOException("unexpected list type ["+backupType+"]");
    }
    }
    return map;
  }
  public static CdIntIntMapReader compress(MapIntInt mapping){
    // Trimming first shrinks the table and drops the cached views, so sizeOf below measures the
    // compacted map.
    mapping.trim();
    if(mapping.isEmpty()){
      //use map if empty
      return mapping;
    }else{
      // One pass collects the key bounds and value bounds; the key span sets the bit list length.
      final MutableInt minKey = new MutableInt(Integer.MAX_VALUE);
      final MutableInt maxKey = new MutableInt(Integer.MIN_VALUE);
      final MutableInt minPos = new MutableInt(Integer.MAX_VALUE);
      final MutableInt maxPos = new MutableInt(Integer.MIN_VALUE);
      mapping.forEach((k ,v) ->{
        minKey.setValue(Math.min(minKey.intValue(), k.intValue()));
        maxKey.setValue(Math.max(maxKey.intValue(), k.intValue()));
        minPos.setValue(Math.min(minPos.intValue(), v.intValue()));
        maxPos.setValue(Math.max(maxPos.intValue(), v.intValue()));
      });
      final int minKeyV = minKey.intValue(); 
      final int size = maxKey.intValue() - minKey.intValue() + 1;
      final int minPosV;
      // When every key in the span is present, no slot has to read as 0, so the packed range can
      // start at the smallest value: keys 5..7 with values 10, 12 and 11 pack the range 10..12.
      // With gaps, such as keys 5 and 7 only, the range starts at 0 so that slot 6 can hold 0.
      if(size == mapping.size()){
        //full 
        minPosV = minPos.intValue();
      }else{
        //not full
        minPosV = 0;
      }
      final long bitListSize = BitList.estimatedSizeBytes(size, minPosV, maxPos.intValue());
      final long mapSize = mapping.sizeOf();
      // Ties go to the bit list.
      if(mapSize<bitListSize){
        //map is better
        return mapping;
      }else{
        final BitList list = new BitList(-1, size, maxPos.intValue(),minPosV, minKeyV);
        // Keys are shifted by the smallest key, which becomes the list's base index, so key 5
        // lands in slot 0 when the smallest key is 5.
        mapping.forEach((k ,v) -> list.set(k.intValue() - minKeyV, v));
        return list;
      }
    }
  }
  
  /**
   * values[i] is the value for index indexAt0 + i, and zeros count as absent.
   */
  public static CdCompressedIntIntMap build(int hierarchyIdx, int [] values, int indexAt0){ 
    int minPos = Integer.MAX_VALUE;
    int maxPos = Integer.MIN_VALUE;
    int startingPosMaxIdx = -1;
    int count = 0;
    for (int mm = 0; mm < values.length; mm++) {
      final int sPos = values[mm];
      // minPos and maxPos include zero slots, so any zero in the array keeps the packed range
      // starting at or below 0.
      minPos = Math.min(sPos, minPos);
      maxPos = Math.max(sPos, maxPos);
      if(sPos != 0){
        //keep the max idx
        startingPosMaxIdx = Math.max(mm, startingPosMaxIdx);
        ++count;
      }
    }
    final long bitListSize = BitList.estimatedSizeBytes(startingPosMaxIdx+1, minPos, maxPos);
    // The map form is charged a flat 10 bytes per non-zero entry, and the bit list wins only when
    // strictly smaller.
    final long setSize = count * (4+6L);
    if(bitListSize<setSize){
      return BitList.build(hierarchyIdx, values, indexAt0, startingPosMaxIdx, maxPos, minPos);
    }else{
      // The map's max index is the absolute index of the last non-zero value.
      return MapIntInt.build(hierarchyIdx, values, indexAt0, indexAt0 + startingPosMaxIdx);
    }
  }
  public void forEachNotZeroValue(IntPredicate action);
  public int getMinIndex();
  public static class BitList extends CdPackedBitList implements CdCompressedIntIntMap{
    /**
     * Fixed object overhead, measured once from a throwaway instance; sizeOf adds the backing long
     * array.
     */
    private static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new BitList(0, 1,0, 0, 0));
    /**
     * Index that maps to slot 0 of the packed list.
     */
    private final int memberIndexAt0;
    public BitList(int hierarchyIdx, int count, int maxPos, int minPos, int memberIndexAt0) {
      // The parent takes (count, minPos, maxPos), an order that differs from this constructor's
      // parameters.
      super(count, minPos, maxPos);
      this.memberIndexAt0 = memberIndexAt0;
    }
    BitList(int hierarchyIdx, int minValue, 
        int memberIndexAt0, long[] data, int bitWidth, int size) {
      super(data, minValue, bitWidth, size);
      this.memberIndexAt0 = memberIndexAt0;
    }
    @Override
    public long sizeOf(){
      return SHALLOW_SIZE_OF + CdRamUsageEstimator.sizeOf(data);
    }
    @Override
    public int getBackupType() {
      return BACKUP_TYPE_BIT_LIST;
    }
    @Override
    public int nonNullSize() {
      // Counts by reading every slot from the base index, so the cost grows with the span rather
      // than with the number of entries.
      int count = 0;
      final int max = getMaxIndex();
      for (int mm = memberIndexAt0; mm<=max; ++mm) {
        final int pos = getValue(mm);
        if(pos != 0){
          ++count;
        }
      }
      return count;
    }
    @Override
    public int getMaxIndex() {
      return memberIndexAt0 + size();
    }
    @Override
    public int getValue(int idx) {
      // Indexes below the base or past the packed slots read as 0 and never reach the list.
      if(idx>=memberIndexAt0 && (idx - memberIndexAt0)<super.size()){
        return super.getInt(idx-memberIndexAt0);
      }else{
        return 0;
      }
    }
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException{
      // The field order here must match restore below; the tag is read by the interface's restore,
      // not by BitList.restore.
      out.writeInt(getBackupType()); 
      out.writeInt(memberIndexAt0);
      out.writeInt(data.length);
      out.writeLongs(data);
      out.writeInt(minValue);
      out.writeInt(bitWidth);
      out.writeInt(size);
    }
    @Override
    public void forEachNotZeroValue(IntPredicate action) {
      final int max = getMaxIndex();
      for (int mm = memberIndexAt0; mm<=max; ++mm) {
        final int pos = getValue(mm);
        if(pos != 0){
          // The predicate receives the index, not the value, and its result is ignored, so it
          // cannot stop the loop.
          action.test(mm);
        }
      }
    }
    @Override
    public int getMinIndex() {
      return memberIndexAt0;
    }
    public void forEachNotZeroKeyValue(IntBinaryOperator action) {
      final int max = getMaxIndex();
      for (int mm = memberIndexAt0; mm<=max; ++mm) {
        final int pos = getValue(mm);
        if(pos != 0){
          // Receives the index and the value; the returned int is ignored.
          action.applyAsInt(mm, pos);
        }
      }
    }
    static BitList restore(N_RestoreContext context, S_BackupInputStream in, int hierarchyIdx) throws IOException{
      final int memberIndexAt0 = in.readInt();
      // The array length was written before the longs, so it sizes the buffer that readLongs
      // fills.
      final long [] data = new long[in.readInt()];
      in.readLongs(data);
      final int minValue = in.readInt();
      final int bitWidth = in.readInt();
      final int size = in.readInt();
      return new BitList(hierarchyIdx, minValue, memberIndexAt0, data, bitWidth, size);
    }
    public static BitList build(int hierarchyIdx, int[] startingPos, int memberIndexAt0, int maxArraySize, int maxPos, int minPos){ 
      final BitList positions = new BitList(hierarchyIdx, maxArraySize+1, 
          maxPos, minPos, memberIndexAt0);
      for (int mm = 0; mm <= maxArraySize; mm++) {
        final int sPos = startingPos[mm];
        // A zero is written only when the packed range does not start at 0; otherwise zero slots
        // are left unset.
        if(minPos !=0 || sPos != 0){
          positions.set(mm, sPos);
        }
      }
      return positions;
    }
  }
  
  public static class MapIntInt extends Int2IntOpenHashMap implements CdCompressedIntIntMap{
    /**
     * Shallow size is cached lazily on the first sizeOf call and shared by all instances.
     */
    private static long SHALLOW_SIZE_OF = -1;
    private final int memberIndexAt0;
    private final int maxMemberIdx;
    public MapIntInt() {
      super();
      this.memberIndexAt0 = 0;
      this.maxMemberIdx = 0;
    }
    public MapIntInt(int hierarchyIdx, int memberIndexAt0, int maxMemberIdx) {
      super();
      this.memberIndexAt0 = memberIndexAt0;
      this.maxMemberIdx = maxMemberIdx;
    }
    @Override
    public boolean trim() {
      final boolean ret = super.trim();
      // Nulling the cached key, value and entry views keeps them out of sizeOf; the map builds
      // them again when they are next asked for.
      entries = null;
      keys = null;
      values = null;
      return ret;
    }
    @Override
    public int getBackupType() {
      return BACKUP_TYPE_MAP;
    }
    @Override
    public long sizeOf(){
      // Adds the key and value arrays plus the shallow size of any views created since the last
      // trim.
      final long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
      return size + CdRamUsageEstimator.sizeOf(key) + CdRamUsageEstimator.sizeOf(value) +
          CdRamUsageEstimator.shallowSizeOf(entries) +
          CdRamUsageEstimator.shallowSizeOf(keys) +
          CdRamUsageEstimator.shallowSizeOf(values);
    }
    @Override
    public int nonNullSize() {
      return size();
    }
    @Override
    public int getMaxIndex() {
      return maxMemberIdx;
    }
    @Override
    public int getValue(int idx) {
      // Missing keys return the map's default return value, which is 0 unless it was changed.
      return get(idx);
    }
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException{
      out.writeInt(getBackupType()); 
      out.writeInt(memberIndexAt0);
      out.writeInt(maxMemberIdx);
      out.writeInt(size());
      // The forEach lambda cannot throw IOException, so a write failure surfaces as a
      // RuntimeException wrapping the cause.
      forEach((key, value) -> {
        try {
          out.writeInt(key);
          out.writeInt(value);
        } catch (IOException ex) {
          throw new RuntimeException("IO error while creating the backup", ex);
        }
      });
    }
    @Override
    public void forEachNotZeroValue(IntPredicate action) {
      // Passes every stored key, whatever its value, and ignores the predicate's result.
      keySet().forEach((IntConsumer) action::test);
    }
    @Override
    public int getMinIndex() {
      return memberIndexAt0;
    }
    static MapIntInt restore(N_RestoreContext context, S_BackupInputStream in, int hierarchyIdx) throws IOException{
      final int memberIndexAt0 = in.readInt();
      final int maxMemberIdx = in.readInt();
      final MapIntInt positions = new MapIntInt(hierarchyIdx, memberIndexAt0, maxMemberIdx);
      final int size = in.readInt();
      for (int mm = 0; mm < size; ++mm) {
        // Each pair is read key first, then value, the order save wrote them in.
        positions.put(in.readInt(), in.readInt());
      }
      return positions;
    }
    public static MapIntInt build(int hierarchyIdx, int[] startingPos, int memberIndexAt0, int maxMemberIdx){ 
      final MapIntInt positions = new MapIntInt(hierarchyIdx, memberIndexAt0, maxMemberIdx);
      for (int mm = 0; mm < startingPos.length; mm++) {
        final int sPos = startingPos[mm];
        // Only non-zero values are stored, keyed by the absolute index mm + memberIndexAt0.
        if(sPos != 0){
          positions.put(mm+memberIndexAt0, sPos);
        }
      }
      // Trimming sizes the table to the final entry count and clears the cached views.
      positions.trim();
      return positions;
    }
  }
}
