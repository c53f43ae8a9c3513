/*
 * Makes a JVar whose value survives restarts by mirroring it into one shared JData file,
 * app_persistent_data.dat, under the key persistentID. The first use creates and loads that JData
 * and starts a daemon thread that writes unsaved changes to disk every SAVING_INTERVAL
 * milliseconds; the first instance also registers a dispose hook with the sketch that writes once
 * more. Each instance reads its stored value or default when built, and afterwards each change
 * goes through its listener into the shared map as text, reaching disk only through those two
 * writers. Weak references to all instances let clear reset them without keeping them alive.
 */
package selvoza.core.data;

import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.core.variable.OnChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import processing.core.PApplet;

public class JPersistent extends JVar{

	private static final String DEFAULT_FILE_NAME = "app_persistent_data.dat";
	private static final int SAVING_INTERVAL = 5000;

	private static JData data;
	private static ProcessingHiddenMethods.ProcessingMethods processingMethods;

	//keep track of all created instances
	private static WeakList<JPersistent> cache = new WeakList<>();

	private final String persistentID;
	private Object defaultValue;
	private OnChangeListener onPersistentChange;
	private static AutoSaveThread autoSaveThread;

	public JPersistent(String persistentID){
		this(persistentID, 0);
	}

	public JPersistent(String persistentID, Object defaultValue){
		if(Selvoza.getParent() == null) Selvoza.exception("Parent cannot be null for Persistent. Try to write Selvoza.start(this) in your setup method");
		this.persistentID = persistentID;
		this.defaultValue = defaultValue;

		// Writes only to the in-memory map; the file is written by the static save.
		onPersistentChange = (o,n) -> saveValue();

		createDataIfNull();

		if(processingMethods == null){
			processingMethods = new ProcessingHiddenMethods.ProcessingMethods();
			Selvoza.getParent().registerMethod("dispose", processingMethods);
		}

		loadValue();
		// Attached after loadValue, so setting the loaded value does not write it straight back.
		super.setOnChangeListener(onPersistentChange);

		cache.add(this);
	}

	private final static void createDataIfNull(){
		if(data == null && Selvoza.getParent() != null){
			data = new JData(Selvoza.getParent(), DEFAULT_FILE_NAME);
			data.load();
			startAutoSave();
		}
	}

	private final void loadValue(){
		JVar loaded = data.load(persistentID, defaultValue);
		// Stored values are text from getString, so the loaded JVar is passed to as with the
		// default's class before being set.
		if(defaultValue != null) loaded.as(defaultValue.getClass());
		super.set(loaded);
	}

	private final void saveValue(){
		data.save(persistentID, getString());
	}

	public final void remove(){ 
		set(defaultValue);
		data.remove(persistentID);		
	}

	@Override
	public void setOnChangeListener(OnChangeListener onChange) {
		// The persistence listener always runs after the caller's, so replacing the listener does
		// not stop saving.
		super.setOnChangeListener((o,n) -> {
			onChange.onChange(o, n);
			onPersistentChange.onChange(o, n);
		});
	}

	@Override
	public JPersistent copy() {
		// The copy uses the same key, so both instances write one stored entry.
		JPersistent clone = new JPersistent(  persistentID,  defaultValue  );
		clone.set(get());
		return clone;
	}

	public final PApplet getParent(){ return data.getParent(); }

	public final static void clear(){
		createDataIfNull(); 
		for(JPersistent var : cache){
			// null for an instance collected during the loop
			if(var != null) var.set(var.defaultValue);
		}
		// Each reset above writes its default through the listener; clearing afterwards drops
		// those entries too.
		data.clear();
	}

	public final static boolean isEmpty(){
		createDataIfNull();
		return data.isEmpty();
	}

	private final static void startAutoSave(){
		if(autoSaveThread == null){
			autoSaveThread = new AutoSaveThread();
			autoSaveThread.setName("JPersistent Thread");
			// A daemon, so it never keeps the process alive; dispose writes what is left.
			autoSaveThread.setDaemon(true);
			autoSaveThread.start();
		}
	}

	private static final void save(){
		if(data != null && !data.isSaved()){
			data.save();
		}
	}

	private static class AutoSaveThread extends Thread{
		@Override
		public void run(){
			while(true){		
				try{
					sleep(SAVING_INTERVAL);
					save();
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}
	}

	private static class ProcessingHiddenMethods{
		public static class ProcessingMethods{
			/**
			 * Processing calls this public dispose by name when the sketch shuts down, through
			 * registerMethod.
			 */
			public void dispose(){ save(); }
		}
	}

	private static class WeakList<T> implements Iterable<T>{

		private List<WeakReference<T>> references;

		public WeakList(){
			references = new ArrayList<>();
		}

		public void add(T item){
			references.add( new WeakReference<T>(item) );
		}

		public void clearReferences(){
			for(int i = references.size() - 1; i >= 0; i--){
				WeakReference<T> reference = references.get(i);
				if(reference.get() == null) references.remove(i);
			}
		}

		@Override
		public Iterator<T> iterator() {
			// Pruning first drops collected instances, but one may still be collected before next,
			// which then returns null.
			clearReferences();
			Iterator<WeakReference<T>> listIterator = references.iterator();
			return new Iterator<T>(){

				@Override
				public boolean hasNext() {
					return listIterator.hasNext();
				}

				@Override
				public T next(){
					return listIterator.next().get();
				}

			};
		}

	}

}
