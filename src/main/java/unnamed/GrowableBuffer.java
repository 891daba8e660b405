package unnamed;

/**
 *  An auto-growing collection class.
 *
 */
public final class GrowableBuffer {

    /**
     *  the internal object big array
     */
    private Object[] objectData;

    /**
     * internal byte big array
     */
    private byte byteData[];

    /**
     * The type of elements in this collection: 1 for bytes, 8 for objects.
     */
    private byte type = 8;

    /**
     * The regular growth step
     */
    private int growthStep;

    /** Current max capacity. */
    private int capacity;

    /** Current used elements. */
    private int size;

    /** The default capacity */
    private static int DEFAULT_CAPACITY = 16;

    /**
     * Constructs a new buffer with the given initial capacity
     * if the capacity is less than 0, the default capacity is used. By default
     * the growth step is 0. In this case the collection will grow at an accelerated pace.
     *
     * @param type The type of the data which the new buffer can hold
     * @param cap The initial capacity
     */
    public GrowableBuffer(byte type, int cap) {
        // Any negative capacity becomes 16; 0 is kept and grows on the first add.
        if (cap < 0) {
            cap = DEFAULT_CAPACITY;
        }

        this.type = type;
        this.size = 0;
        this.growthStep = 0;
        this.capacity = cap;
        switch (type) {
            // allocate corresponding primitive type array according to
            // initial capacity
            case 1:// byte
                byteData = new byte[cap];
                break;
            default:
                // Any type other than 1 is forced to 8, so the buffer is always bytes or objects.
                this.type = 8;
                // allocate object array
                objectData = new Object[cap];
                break;
        }
    }

    /**
     * Constructs a new object buffer with default initial capacity.
     */
    public GrowableBuffer() {
        this((byte) 8, DEFAULT_CAPACITY);
    }

    /**
     * Constructs a new byte buffer with default initial capacity.
     *
     * @param type not used; the buffer always holds bytes
     */
    public GrowableBuffer(byte type) {
        // Always builds a byte buffer, whatever type is passed.
        this((byte) 1, DEFAULT_CAPACITY);
    }

    /**
     * Adds a new object to the buffer.
     *
     * @param element the added object
     */
    public final void add(Object element) {
        if (type != 8) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        ensureCapacity(size + 1);
        objectData[size++] = element;
    }

    /**
     * Adds a byte to the buffer. The buffer must be initialized
     * for byte values.
     *
     * @param element the byte to add to the buffer
     */
    public final void addByte(byte element) {
        if (type != 1) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        ensureCapacity(size + 1);
        byteData[size++] = element;
    }

    /**
     * Adds a subarray of bytes to the buffer. The buffer must
     * be initialized for byte values. Invalid ranges are ignored.
     *
     * @param data the bytes to add to the buffer
     * @param offset the offset at which to begin reading data from the bytes
     * @param len the number of bytes to read
     */
    public final void addBytes(byte[] data, int offset, int len) {
        if (type != 1) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        // Null data, a bad offset or a non-positive or too long length add nothing and do not
        // throw.
        if ((data == null) || (offset < 0) || (offset >= data.length) ||
                (len <= 0) || (len > (data.length - offset))) {
            return;
        }
        ensureCapacity(size + len);
        System.arraycopy(data, offset, byteData, size, len);
        size += len;
    }

    /**
     * Removes up to <code>limit</code> bytes from the front of the buffer
     * and returns them; the remaining bytes are shifted to the front.
     *
     * @param start not used
     * @param limit The max length specified
     * @return A byte array containing bytes removed. Zero or more.
     */
    public final byte[] drainBytes(int start, int limit) {
        // Checking index 0 also requires at least one byte, so draining an empty buffer throws
        // IndexOutOfBoundsException.
        checkIndex(0, (byte) 1); // make sure type is correct
        // Adjust limit count
        if (limit > size) {
            // Asking for more than is stored returns only what is there, for example limit 10 with
            // size 4 gives 4 bytes.
            limit = size;
        }
        // This is the byte array that wiil be returned
        byte[] drained = new byte[limit];
        // Take bytes from queue
        if (limit > 0) {
            System.arraycopy(byteData, 0, drained, 0, limit);
        }
        int k = size - limit;
        // shift the rest of the bytes to the front
        if (k > 0) {
            System.arraycopy(byteData, limit, byteData, 0, k);
            size = k;
        } else {
            // reset size
            size = 0;
        }
        return drained;
    }

    /**
     * Insert a new object to the buffer.
     *
     * @param index the index at which the specified object's to be inserted. If
     *  equals or greater than current size of the vector, the objecte will be
     *  added to the tail of the vector
     * @param element the to be inserted object
     */
    public final void insert(int index, Object element) {
        if (type != 8) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        // ensure the capacity of the buffer
        ensureCapacity(size + 1);
        // if index in the normal scope, shift the rest objects right
        if (index < size && index >= 0) {
            int k = size - index;
            // all objects after this index right shift 1 step.
            if (k > 0) {
                System.arraycopy(objectData, index,
                        objectData, index + 1, k);
            }
            // set object
            objectData[index] = element;
            // adjust size number by 1
            size += 1;
            // out of normal scope, just append to tail
        } else {
            objectData[size++] = element;
        }
    }

    /**
     * Sets specified index'Th object to new pointed object.
     *
     * @param index Index of the reset position
     * @param element Object reference to change
     * @return whether success
     */
    public final boolean set(int index, Object element) {
        if (type != 8) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        // Bounds are checked against capacity, not size, and size is unchanged.
        if (index >= capacity || index < 0) {
            return false;
        }
        objectData[index] = element;
        return true;
    }

    /**
     * Check the index and type.
     *
     * @param index index of the object
     * @param type the type of this vector
     * @throws IndexOutOfBoundsException if the index is out of normal scope
     *  (0~size-1), the exception will be produced.
     * @throws IllegalArgumentException if the types not match, the exception
     *  will be produced.
     */
    private void checkIndex(int index, byte type) {
        if (this.type != type) {
            throw new IllegalArgumentException("Illegal data type!");
        } else if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        } else if (index < 0) {
            throw new IndexOutOfBoundsException(index + "" + "< 0");
        }
    }

    /**
     * Returns the <code>index</code>th object in the vector.
     *
     * @param index - the index of the required object, which between 0 and
     *   size - 1. If it is out of scope, exception will be produced.
     * @return the <code>index</code>th object in the vector
     * @throws IllegalArgumentException if type not match.
     * @throws IndexOutOfBoundsException if the index is out of normal scope
     *  (0~size-1), the exception will be produced.
     */
    public final Object get(int index) {
        checkIndex(index, (byte) 8);
        return objectData[index];
    }

    /**
     * Gets a byte at the specified index.
     *
     * @param index The byte's index
     * @return The byte value
     */
    public final byte getByte(int index) {
        checkIndex(index, (byte) 1);
        return byteData[index];
    }

    /**
     * Removes the <code>index</code>th object from vector.
     *
     * @param index - the index of the object want to remove from vector,
     *  which between 0 and size -1, or exception will be produced
     * @return the removed object
     */
    public final Object remove(int index) {
        checkIndex(index, (byte) 8);
        Object obj = objectData[index];
        // Count of elements after index that shift left by one.
        int k = size - index - 1;
        if (k > 0) {
            System.arraycopy(objectData, index + 1, objectData, index, k);
        }
        size--;
        // release reference for GC
        objectData[size] = null;
        return obj;
    }

    /**
     * Removes the <code>index</code>th byte from buffer
     * and adjusts the rest by one for the remove operation.
     *
     * @param index is the index of the byte to remove
     * @return is the removed byte
     */
    public final byte removeByte(int index) {
        checkIndex(index, (byte) 1);
        byte removed = byteData[index];
        int i = size - index - 1;
        if (i > 0) {
            System.arraycopy(byteData, index + 1, byteData, index, i);
        }
        size--;
        // Zeroes the freed slot to mirror the object case.
        byteData[size] = 0;
        return removed;
    }

    /**
     * Returns the number of elements stored in the buffer.
     *
     * @return the number of elements stored in the buffer
     */
    public final int count() {
        return (size);
    }

    /**
     * Resets the content of the buffer.
     */
    public final void clear() {
        // Clears the whole backing array, not just the used part; capacity is kept.
        if (objectData != null) {
            int i = objectData.length;
            for (int j = 0; j < i; j++) {
                objectData[j] = null;
            }
        }
        if (byteData != null) {
            int i = byteData.length;
            for (int j = 0; j < i; j++) {
                byteData[j] = 0;
            }
        }
        size = 0;
    }
    
    /**
     * Grows to at least cap; with no step, capacity goes to capacity*3/2+1, for example 16 to 25,
     * and jumps straight to cap if that is still short.
     */
    private void ensureCapacity(int cap) {
        if (cap > capacity) {
            int i;
            if (growthStep > 0) {
                i = capacity + growthStep;
            } else {
                // From 0 this gives 1, so an empty buffer can still grow.
                i = capacity * 3 / 2 + 1;
            }
            if (i < cap) {
                capacity = cap;
            } else {
                capacity = i;
            }
            switch (type) {
                case 8:
                // objects
                {
                    Object oldObjects[] = objectData;
                    objectData = null;
                    objectData = new Object[capacity];
                    System.arraycopy(oldObjects, 0, objectData, 0, size);
                    break;
                }
                case 1:
                // bytes
                {
                    byte oldBytes[] = byteData;
                    byteData = null;
                    byteData = new byte[capacity];
                    System.arraycopy(oldBytes, 0, byteData, 0, size);
                    break;
                }
                default:
                    break;
            }
        }
    }
    

    /**
     * Returns an new Object array which contains all of current
     * stored objects. Only an object buffer can do.
     *
     * @return an new Object array.
     */
    public final Object[] toObjectArray() {
        if (this.type != 8) {
            return null;
        }
        Object[] copy = new Object[size];
        System.arraycopy( this.objectData, 0, copy, 0, size);
        return copy;
    }

    /**
     * Returns an new byte array which contains all of current stored objects.
     *
     * @return Returns an new byte array which contains all of
     * current stored objects.
     */
    public final byte[] toByteArray() {
        if (this.type != 1) {
            return null;
        }
        byte[] copy = new byte[this.size];
        System.arraycopy( this.byteData, 0, copy, 0, this.size);
        return copy;
    }

    /**
     * Trims the capacity of this buffer to be the buffer's
     * current size.This minimizes the size of the buffer's
     * "big arrays".
     */
    public final void trimToSize() {
        // An empty buffer is never trimmed, so capacity stays above 0.
        if (size <= 0 || capacity <= size) {
            return;
        }
        switch (this.type) {
           
            case 1:
                capacity = size;
                byte[] trimmed = new byte[capacity];
                System.arraycopy(byteData, 0, trimmed, 0, size);
                byteData = trimmed;
                break;

            default:
                capacity = size;
                Object[] objs = new Object[capacity];
                System.arraycopy(objectData, 0, objs, 0, size);
                objectData = objs;
                break;
        }
    }

    /**
     *  Clears buffer's size but not reallocates the total buffer.
     */
    public final void rewind() {
        // Old elements stay in the array and keep their references until overwritten or cleared.
        size = 0;
    }

    /**
     * Sets the "regular growth step". When capacity is not enough, the buffer
     * grows by the growth step if one is set, otherwise by the accelerated rule.
     * The argument is not used; the step is always set to 512.
     *
     * @param step not used
     */
    public final void setGrowthStep(int step) {
        // Once called, growth is linear by 512 instead of by half the capacity.
        growthStep = 512;
    }

    /**
     * Matches by identity (==), not equals, and scans the whole array including unused slots; -1
     * when not found, null or a byte buffer.
     */
    public final int indexOf(Object o) {
        int l = -1;
        if(objectData != null && o != null) {
            for (int k=0; k<objectData.length; k++) {
                if (objectData[k] == o) {
                    return k;
                }
            }
        }
        return l;
    }
}
