/*
 * Encodes commands for native peer objects (create, delete, update, method call, static call,
 * connect) into the inherited write buffer and hands each batch to a native dispatch method on one
 * worker thread. Each command opens with beginCommand, which locks the write buffer and writes the
 * command byte, and closes with endCommand, which unlocks it. The exec, execGet and execThrowable
 * variants hold the lock across the command, a flush and the reading of results. Java classes get
 * small integer keys on first use and are registered with native code by canonical name. Objects
 * read back are either found by key or built through a reflected (Integer, long) constructor.
 */
package melvotra.io.nativexfer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import melvotra.util.KeyGenerator;
import melvotra.util.Keyable;

public class NativeManager extends ABufferedNativeStream
{
    protected long d_peerObj;
    
    /**
     * Written as the first byte of each command; dispatch passes the buffer to native code, which
     * must interpret the same values.
     */
    private static final byte COMMAND_CREATE_OBJECT         = 0;
    private static final byte COMMAND_DELETE_OBJECT         = 1;
    private static final byte COMMAND_UPDATE_OBJECT         = 2;
    private static final byte COMMAND_EXEC_METHOD           = 3;
    private static final byte COMMAND_EXEC_STATIC_METHOD    = 4;
    private static final byte COMMAND_CONNECT_PEERS         = 5;
    
    /**
     * Passed to native dispatch to say whether the last command in the buffer had reached
     * endCommand when the flush happened.
     */
    private static final byte COMMAND_STATUS_COMPLETE       = 0;
    private static final byte COMMAND_STATUS_INCOMPLETE     = 1;
    
    /**
     * Counts commands in the current batch, including one that is still being written.
     */
    private int     d_numCommands           = 0;
    private byte    d_commandStatus         = COMMAND_STATUS_INCOMPLETE;
    /**
     * Offset of the current command's command byte, used with the write position to measure
     * command lengths.
     */
    private int     d_lastCommandPosition   = 0;
    /**
     * Byte length of the batch's first command, set in endCommand or dispatch only while the count
     * is 1.
     */
    private int     d_firstCommandLengthB   = 0;
    private int     d_lastCommandLengthB    = 0;
    
    /**
     * Two-way mapping between classes and class keys, filled only by registerClass with keys 0, 1,
     * 2 and so on in registration order.
     */
    private final Map<Class<? extends INativeObject>,Integer> d_classKeyMap
        = new HashMap<>();
    private final Map<Integer,Class<? extends INativeObject>> d_keyClassMap
        = new HashMap<>();
    private int d_classKeyIt = 0;
    
    private final KeyGenerator d_keyGenerator = new KeyGenerator();
    
    private native void registerClassKey(String className, int classKey);
    
    private native void dispatch (
        ByteBuffer write, ByteBuffer read,
        int numCommands, byte commandStatus,
        int firstCommandLengthB, int lastCommandLengthB)
    throws JNIException;
    
    private int d_numFlushes = 0;
    
    /**
     * A single thread runs every native dispatch, so native calls happen in submission order
     * whichever thread flushes.
     */
    private final ExecutorService d_executor =
        Executors.newSingleThreadExecutor();

    public NativeManager ()
    {
        // Both buffers default to 1024*1024 bytes.
        this (1024*1024, 1024*1024);
    }
    
    public NativeManager (int writeBufferCapacity, int readBufferCapacity)
    {
        super (writeBufferCapacity, readBufferCapacity);
    }
    
    public KeyGenerator getKeyGenerator()
    {
        return d_keyGenerator;
    }
    
    private Class<? extends INativeObject> getClassForKey (int classKey)
    {
        return d_keyClassMap.get(classKey);
    }
    
    public ExecutorService getDispatchExecutor()
    {
        return d_executor;
    }
    
    private static int sRegisterClass (Class<? extends INativeObject> clazz)
    {
        return Native.manager.registerClass(clazz);
    }
    
    /**
     * A class already present returns its existing key. A new class takes the next counter value,
     * so the third distinct class gets 2, and its canonical name and key are sent to native code.
     */
    private int registerClass (Class<? extends INativeObject> clazz)
    {
        final Integer existing = d_classKeyMap.get(clazz);
        if (existing != null)
            return existing;
            
        final int key = d_classKeyIt++;
        d_classKeyMap.put(clazz, key);
        d_keyClassMap.put(key, clazz);
        registerClassKey(clazz.getCanonicalName(), key);
        
        return key;
    }
    
    private void beginCommand (byte command)
    {
        lockWriteBuffer();
        writeByte(command);
        
        // The command byte was just written, so the command starts one byte before the current
        // write position.
        d_lastCommandPosition = getWritePosition() - 1;
        d_commandStatus = COMMAND_STATUS_INCOMPLETE;
        d_numCommands++;
    }
    
    private void endCommand()
    {
        d_commandStatus = COMMAND_STATUS_COMPLETE;
        // Only the first command's length is recorded here; the last command of a batch is
        // measured in dispatch at flush time.
        if (d_numCommands == 1)
            d_firstCommandLengthB =
                getWritePosition() - d_lastCommandPosition;
        markStrongRefsFinished();
        unlockWriteBuffer();
    }
    
    @Override
    public void lockWriteBuffer()
    {
        // Key reservation begins before the buffer lock is taken, and unlockWriteBuffer ends it
        // only after the lock is released, so reservation brackets the whole locked region.
        d_keyGenerator.beginReserveKeys();
        super.lockWriteBuffer();
    }
    
    @Override
    public void unlockWriteBuffer()
    {
        super.unlockWriteBuffer();
        d_keyGenerator.endReserveKeys();
    }
    
    private void beginCustomCommand (
        byte command, Class<? extends INativeObject> clazz, int key)
    {
        // Registers the class before beginCommand, so the native registerClassKey call is made
        // outside the locked command.
        Integer classKey = d_classKeyMap.get(clazz);
        if (classKey == null)
            classKey = registerClass(clazz);
        
        beginCommand (command);
        // Full command layout: command byte, class key, object key.
        writeInt(classKey);
        writeInt(key);
    }
    
    private void beginStaticCustomCommand (
        byte command, Class<? extends INativeObject> clazz)
    {
        Integer classKey = d_classKeyMap.get(clazz);
        if (classKey == null)
            classKey = registerClass(clazz);
        
        beginCommand(command);
        writeInt(classKey);
    }
    
    private void beginFullCommand (byte command, INativeObject obj)
    {
        beginCustomCommand(
            command, obj.resolveNativeClass(), obj.getKey());
    }
    
    /**
     * Simple commands carry only the object key, without a class key.
     */
    private void beginSimpleCommand (byte command, INativeObject obj)
    {
        beginCommand (command);
        writeInt(obj.getKey());
    }
    
    private final void beginSimpleCommand (byte command, int key)
    {
        beginCommand (command);
        writeInt(key);
    }

    /**
     * Sends the update command at once; pausing or batching is left to the callers.
     */
    public final void markPeerDirty (INativelyMirrored obj)
    {
        updatePeer(obj);
    }
    
    public final void createPeer (INativeObject obj)
    {
        beginFullCommand (COMMAND_CREATE_OBJECT, obj);
        endCommand();
    }
    
    public final void createPeers (Collection<? extends INativeObject> objs)
    {
        for (INativeObject obj : objs)
            createPeer (obj);
    }
    
    /**
     * Lets a caller create a peer for an explicit class and key, as NativeObjectHelper does with
     * its own key.
     */
    public final void createPeer (
        Class<? extends INativeObject> type, int key)
    {
        beginCustomCommand (COMMAND_CREATE_OBJECT, type, key);
        endCommand();
    }
    
    /**
     * Tells the Native side to establish a peer relationship with the given
     * Native object (C pointer referring to some Native object.)
     * @param obj  The Java (peer-with-Native) object to attach to
     * @param cptr The native (C) pointer
     */
    public final void registerPeer (INativeObject obj, int key, long cptr)
    {
        // Layout: command byte, class key, object key, then the 8-byte native pointer.
        beginFullCommand(COMMAND_CONNECT_PEERS, obj);
        writeLong(cptr);
        endCommand();
    }
    
    private void updatePeer (INativelyMirrored obj)
    {
        beginSimpleCommand (COMMAND_UPDATE_OBJECT, obj);
        // The object writes its own payload into this buffer after the header, inside the same
        // command.
        obj.writeNativeData (this);
        endCommand();
        
        // Cleared once the command is queued; the data reaches native code only when the buffer is
        // next flushed.
        obj.markNativeClean();
    }
    
    private void updatePeers (Collection<? extends INativelyMirrored> objs)
    {
        for (INativelyMirrored obj : objs)
            updatePeer (obj);
    }
    
    /**
     * Enum overloads pass the constant's ordinal, so the native method numbering must follow the
     * enum's declaration order.
     */
    public final void execMethod (
        Class type, INativeObject obj, Enum methodID, Object ... args)
    {
        execMethod (type, obj, methodID.ordinal(), args);
    }
    
    public final void execMethod (
        Class type, INativeObject obj, int methodID, Object ... args)
    {
        // Layout: command byte, class key, object key, method id, then the arguments encoded by
        // writeObjects.
        beginCustomCommand (
            COMMAND_EXEC_METHOD, type, obj.getKey());
        writeInt(methodID);
        writeObjects(args);
        endCommand();
    }
    
    public final void execThrowable (
            Class type, INativeObject obj, Enum methodID, Object ... args)
    throws Throwable
    {
        execThrowable (type, obj, methodID.ordinal(), args);
    }
    
    public final void execThrowable (
        Class type, INativeObject obj, int methodID, Object ... args)
    throws Throwable
    {
        // The outer lock keeps the buffer held from the command through the flush, so no other
        // command can be written between them; the lock taken in beginCommand nests inside it.
        lockWriteBuffer();
        try
        {
            execMethod (type, obj, methodID, args);
            // Unlike flush, this lets checked exceptions, such as a native error rethrown by
            // dispatch, reach the caller.
            flushThrowable();
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public final void execStaticMethod (
        Class type, Enum methodID, Object ... args)
    {
        execStaticMethod (type, methodID.ordinal(), args);
    }
    
    public final void execStaticMethod (
        Class type, int methodID, Object ... args)
    {
        beginStaticCustomCommand (COMMAND_EXEC_STATIC_METHOD, type);
        writeInt(methodID);
        writeObjects(args);
        endCommand();
    }
    
    public <T> T execStatic (
        Class clazz, int method, Function<NativeManager,T> get, Object ... args)
    {
        lockWriteBuffer();
        try
        {
            execStaticMethod(clazz, method, args);
            flush();
            // The getter runs while the lock is still held, so no other command can be written
            // before it reads this call's results.
            return get.apply(this);
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public <T> T execStatic (
        Class clazz, Enum methodId, Function<NativeManager,T> get, Object ... args)
    {
        return execStatic(clazz, methodId.ordinal(), get, args);
    }
    
    public <T> T exec (
            Class clazz, INativeObject obj, Enum method,
            Function<NativeManager,T> get, Object ... args)
    {
        return exec (clazz, obj, method.ordinal(), get, args);
    }
    
    public <T> T exec (
        Class clazz, INativeObject obj, int method,
        Function<NativeManager,T> get, Object ... args)
    {
        lockWriteBuffer();
        try
        {
            execMethod(clazz, obj, method, args);
            flush();
            return get.apply(this);
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public <T> T execGet (
        Class clazz, INativeObject obj, Enum method, Class<T> returnType,
        Object ... args)
    {
        return execGet (clazz, obj, method.ordinal(), returnType, args);
    }
    
    public <T> T execGet (
        Class clazz, INativeObject obj, int method, Class<T> returnType,
        Object ... args)
    {
        lockWriteBuffer();
        try
        {
            execMethod(clazz, obj, method, args);
            flush();
            
            // Decodes the result as returnType from what the flush read back.
            return read(returnType);
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public void exec (
        Class clazz, INativeObject obj, Enum method,
        Consumer<NativeManager> after, Object ... args)
    {
        exec(clazz, obj, method.ordinal(), after, args);
    }
    
    public void exec (
            Class clazz, INativeObject obj, int method,
            Consumer<NativeManager> after, Object ... args)
    {
        lockWriteBuffer();
        try
        {
            execMethod(clazz, obj, method, args);
            flush();
            after.accept(this);
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public void execThrowable (
        Class clazz, INativeObject obj, Enum method,
        Consumer<NativeManager> after, Object ... args)
    throws Throwable
    {
        execThrowable(clazz, obj, method.ordinal(), after, args);
    }
    
    public void execThrowable (
            Class clazz, INativeObject obj, int method,
            Consumer<NativeManager> after, Object ... args)
    throws Throwable
    {
        lockWriteBuffer();
        try
        {
            // Delegates to the execThrowable without a callback, which flushes, then runs the
            // callback under the same lock.
            execThrowable(clazz, obj, method, args);
            after.accept(this);
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public <T> T execThrowable (
        Class clazz, INativeObject obj, Enum method,
        Function<NativeManager,T> get, Object ... args)
    throws Throwable
    {
        return execThrowable (clazz, obj, method.ordinal(), get, args);
    }
    
    public <T> T execThrowable (
        Class clazz, INativeObject obj, int method,
        Function<NativeManager,T> get, Object ... args)
    throws Throwable
    {
        lockWriteBuffer();
        try
        {
            execThrowable(clazz, obj, method, args);
            
            return get.apply(this);
        }
        finally
        {
            unlockWriteBuffer();
        }
    }
    
    public final void deletePeer (int key)
    {
        // Requests a flush after a delay argument of 1000*5 before queuing the delete. deletePeer
        // is called from cleaner actions in NativeObjectHelper, where no caller flushes
        // afterwards.
        scheduleFlush(1000*5);
        beginSimpleCommand(COMMAND_DELETE_OBJECT, key);
        endCommand();
    }
    
    public final void deletePeers (Collection<? extends INativeObject> objs)
    {
        for (INativeObject obj : objs)
            deletePeer (obj.getKey());
    }
    
    @Override
    public Keyable read()
    {
        // Returned-object layout: int class key (a negative value means null, and nothing more is
        // read), int object key, long native pointer.
        final int classKey = readInt();
        if (classKey < 0)
            return null;
        
        final int key = readInt();
        final long cptr = readLong();

        return readObject (classKey, key, cptr);
    }
    
    /**
     * A key of 0 means the native object has no Java peer yet, so a new peer is built with a null
     * key. A nonzero key already held by d_keyGenerator returns that object, and any other nonzero
     * key builds a new peer under that key.
     */
    public Keyable readObject (int classKey, int key, long cptr)
    {
        if (classKey < 0)
            return null;
        
        Integer okey = null;
        if (key != 0)
        {
            okey = key;
            
            final Keyable obj = d_keyGenerator.get(okey);
            if (obj != null)
                return obj;
        }
        
        return newJavaPeer(classKey, okey, cptr);
    }
    
    /**
     * Constructors cached by class key; static, so all manager instances share one cache.
     */
    private final static Map<Integer, Constructor<? extends Keyable>> s_nativeConstructors =
        new HashMap<>();
    
    private Keyable newJavaPeer (
        int classKey, Integer key, long cptr)
    {
        // The array lets the lambda report an exception, since computeIfAbsent's function cannot
        // throw checked exceptions. When the function returns null, computeIfAbsent stores
        // nothing, so a failed lookup is tried again on the next call.
        final Throwable[] caughtExc = new Throwable[] {null};
        final Constructor<? extends Keyable> ctor = s_nativeConstructors.computeIfAbsent(classKey, c->{
            try
            {
                final Class<? extends INativeObject> clazz = getClassForKey(c);
                if (clazz == null)
                    throw new ClassNotFoundException(
                        String.format("No Java class found for key: %d", c));
                // Peer classes built from native results must declare a constructor taking
                // (Integer key, long cptr), and key may be null.
                return clazz.getDeclaredConstructor(Integer.class, long.class);
            }
            catch (Throwable t)
            {
                assert false;
                caughtExc[0] = t;
                return null;
            }
        });
        
        if (caughtExc[0] != null)
            throw new RuntimeException (caughtExc[0]);
        assert ctor != null;
        
        try
        {
            // Access is opened for the call and the previous accessibility restored afterwards, so
            // non-public constructors can be used.
            final boolean accessible = ctor.canAccess(null);
            ctor.setAccessible(true);
            final Keyable obj = ctor.newInstance(key, cptr);
            ctor.setAccessible(accessible);
            
            return obj;
        }
        catch (Throwable e)
        {
            assert false;
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public final void flush()
    {
        // Runtime exceptions pass through unchanged; checked ones are wrapped in RuntimeException.
        try
        {
            super.flush();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    public final void flushThrowable()
    throws IOException
    {
        super.flush();
    }
    
    @Override
    protected void dispatch (ByteBuffer write, ByteBuffer read)
    throws Throwable
    {
        // Called by the superclass with its buffers. The final command runs from
        // d_lastCommandPosition to the write position, and in a one-command batch that length is
        // also the first command's length.
        d_lastCommandLengthB =
            getWritePosition() - d_lastCommandPosition;
        if (d_numCommands == 1)
            d_firstCommandLengthB = d_lastCommandLengthB;
        
        Throwable thrownExc = null;
        try
        {
            final Runnable dispatchRunner = ()->{
                dispatch (
                    write, read, d_numCommands, d_commandStatus,
                    d_firstCommandLengthB, d_lastCommandLengthB);
            };
            
            // Blocks the flushing thread until the worker finishes the native call. A failure
            // inside that call arrives as ExecutionException and its cause is rethrown after the
            // bookkeeping below; other failures, such as interruption, are only printed.
            d_executor.submit(dispatchRunner).get();
        }
        catch (ExecutionException e)
        {
            thrownExc = e.getCause();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        // A flush that happens mid-command leaves that command to be counted as the first of the
        // next batch; after a completed command the count restarts at 0.
        if (d_commandStatus == COMMAND_STATUS_INCOMPLETE)
            d_numCommands = 1;
        else
            d_numCommands = 0;
        d_lastCommandPosition = 0;
        d_numFlushes++;
        
        // Rethrown only after the counters are reset, so a native error still leaves the batch
        // state ready for the next flush.
        if (thrownExc != null)
            throw thrownExc;
    }
    
    public void resetFlushCount()
    {
        // Reset under the write lock, like every command writer.
        lockWriteBuffer();
        d_numFlushes = 0;
        unlockWriteBuffer();
    }
    
    public int getFlushCount()
    {
        return d_numFlushes;
    }
}
