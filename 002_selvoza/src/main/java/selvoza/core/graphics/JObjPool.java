/*
 * Keeps per-class lists of JObj instances for reuse, capped by one shared size held in a singleton
 * created on first access. add appends to the list keyed by the object's exact runtime class and
 * evicts the oldest entries when the list is full. get removes the oldest pooled instance and
 * tells its behaviours it was recycled, or builds a new instance through JCaller and adds it to
 * the test room. A size of 0 keeps every list empty.
 */
package selvoza.core.graphics;

import selvoza.compiler.JCaller;
import selvoza.core.behavior.JObjLifeCycle;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class JObjPool {
    public static final int POOL_DEFAULT_SIZE = 256;
    private static JObjPool poolInstance;

    private HashMap<Class<? extends JObj>, List<JObj>> objs;
    private int size = POOL_DEFAULT_SIZE;

    private JObjPool() {
        objs = new HashMap<>();
    }

    public static final JObjPool getInstance() {
        if (poolInstance == null) {
            poolInstance = new JObjPool();
        }
        return poolInstance;
    }

    public static final void setSize(int size) {
        JObjPool instance = getInstance();
        // Negative sizes are ignored, though the instance is still created.
        if (size < 0)
            return;
        instance.size = size;
        for (Class<? extends JObj> key : instance.objs.keySet()) {
            List<JObj> list = instance.objs.get(key);
            // Lists are trimmed from the head, so the oldest entries go first: a size of 3 with 5
            // entries drops two.
            if (list.size() > size) {
                removeListHead(list, list.size() - size);
            }
        }
    }

    public static final int getSize() {
        return getInstance().size;
    }

    public static final void clear() {
        getInstance().objs.clear();
    }

    public static final void add(JObj obj) {
        JObjPool instance = getInstance();
        // Lists are keyed by exact runtime class, so a subclass instance is pooled apart from its
        // parent type.
        List<JObj> list = instance.objs.get(obj.getClass());
        if (list == null) {
            list = new LinkedList<>();
            instance.objs.put(obj.getClass(), list);
        }
        // With size 0 nothing is evicted here, and the next check keeps the object out of the
        // list.
        if (instance.size != 0 && list.size() >= instance.size) {
            removeListHead(list, 1);
        }
        if (instance.size > 0) {
            list.add(obj);
        }
    }

    private static final void removeListHead(List<? extends JObj> list, int count) {
        for (int i = 0; i < count; i++) {
            list.remove(0);
        }
    }

    public static final <T extends JObj> T get(Class<T> objClass,
            Object... constructorParams) {
        JObjPool instance = getInstance();
        List<JObj> list = instance.objs.get(objClass);
        T result = null;
        if (list != null && list.size() > 0) {
            JObj head = list.get(0);
            // Taking from the head makes the pool first-in first-out.
            list.remove(0);
            result = (T) head;
            // Notify the reuse
            result.callBehavior(b -> b.recycle());
        } else {
            // Constructor parameters are used only when nothing is pooled; a recycled object is
            // not rebuilt.
            result = JCaller.newInstance(objClass, constructorParams);
            result.addTo(Selvoza.getTestRoom());
        }
        return result;
    }
}
