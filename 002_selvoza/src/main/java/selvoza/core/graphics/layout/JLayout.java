/*
 * Base for layouts that keeps an ordered list of objects tied to one room. It calls the subclass's
 * update after every add, removal or clear so positions follow the list. The no-argument
 * constructor uses the test room from Selvoza.
 */
package selvoza.core.graphics.layout;

import selvoza.annotation.SelvozaClass;
import selvoza.core.graphics.JConstants;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;

import java.util.ArrayList;

@SelvozaClass
public abstract class JLayout extends JVar implements JConstants
{
	private ArrayList<JObj> list;
	private JRoom room;

	public JLayout(JRoom room)
	{
		list = new ArrayList<JObj>();

		setRoom(room);
	}

	public JLayout()
	{
		this(Selvoza.getTestRoom());
	}



	public abstract void update();

	public final JRoom getRoom()
	{
		return room;
	}

	public final ArrayList<JObj> getAll()
	{
		return list;
	}



	public final void setRoom(JRoom room)
	{
		// A null room keeps the previous one, which is null during construction.
		if(room != null) this.room = room;

		else Selvoza.warning("No room found for JBoxLayout, try to write Selvoza.start(this) in you setup()");
	}

	public final JLayout add(JObj obj)
	{
		// Null is ignored; the same object may be added twice, and removeObj takes out only its
		// first occurrence.
		if(obj != null)
		{
			list.add(obj);
			// Objects from another room are moved into this layout's room.
			if(obj.getRoom() != getRoom()) obj.addTo(room);

			update();
		}

		return this;
	}



	public final void removeObj(JObj obj)
	{
		if(obj != null)
		{
			list.remove(obj);
			update();
		}
	}



	public final void clear()
	{
		list.clear();
		update();
	}

}
