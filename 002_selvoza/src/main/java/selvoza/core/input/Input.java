package selvoza.core.input;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents an abstract input (like "MOUSE_LEFT_CLICK" in the JController).
 *
 */
public class Input {

	/**
	 * AND needs every subinput to agree; OR takes the strongest one.
	 */
	enum SubinputType {
		AND,
		OR
	}

	/**
	 * Identity mapper.
	 */
	private static final ValueMapper DEFAULT_MAPPER = (v) -> v;

	private ControllerType controllerType;

	private String identifier;

	private ValueMapper valueMapper;

	private Input[] subinputs;

	/** Last value for getting the current step */
	private float cachedRawValue = 0;
	/**
	 * -1 marks a value that has never changed, so justChanged() is false until the first matching
	 * event.
	 */
	private int currentRunCount = -1;
	/** The run count whose events were last read, so each run's events are read once. */
	private int readRunCount = -1;
	/** A later value from the last run read, taken in the next run; NaN when there is none. */
	private float pendingRawValue = Float.NaN;
	private SubinputType subinputType = SubinputType.OR;

	public Input(ControllerType controllerType, String identifier, ValueMapper valueMapper) {
		this.controllerType = controllerType;
		this.identifier = identifier;
		this.valueMapper = valueMapper;
		this.subinputs = new Input[0];
	}

	/**
	 * Creates a new Input.
	 *
	 * @param controllerType The type of the controller
	 * @param identifier     The unique identifier of the input
	 */
	public Input(ControllerType controllerType, String identifier) {
		this(controllerType, identifier, DEFAULT_MAPPER);

	}

	public Input(Input input, ValueMapper valueMapper) {
		this(input.getControllerType(), input.getIdentifier(), valueMapper);
		// Subinputs and the group's combining type are copied over.
		this.setSubinputs(input.subinputs);
		this.subinputType = input.subinputType;
	}

	/**
	 * Create an input based on multiple inputs
	 *
	 * @param subinputs the sub inputs
	 */
	private Input(SubinputType subinputType, ValueMapper valueMapper, Input... subinputs) {
		this(ControllerType.UNKNOWN, "Input group", valueMapper);
		this.setSubinputs(subinputs);
		this.subinputType = subinputType;
	}

	/**
	 * Drops null entries, so and(a, null) behaves like and(a).
	 */
	private void setSubinputs(Input[] subinputs) {
		int size = 0;
		for(Input input : subinputs) {
			if(input != null) size++;
		}
		this.subinputs = new Input[size];
		int index = 0;
		for(Input input : subinputs) {
			if(input != null) {
				this.subinputs[index] = input;
				index++;
			}
		}
	}

	static public Input and(Input... inputs) {
		return new Input(SubinputType.AND, DEFAULT_MAPPER, inputs);
	}

	static public Input and(ValueMapper valueMapper, Input... inputs) {
		return new Input(SubinputType.AND, valueMapper, inputs);
	}

	/**
	 * Create an input based on multiple inputs
	 *
	 * @param inputs
	 */
	static public Input or(Input... inputs) {
		return new Input(SubinputType.OR, DEFAULT_MAPPER, inputs);
	}

	static public Input or(ValueMapper valueMapper, Input... inputs) {
		return new Input(SubinputType.OR, valueMapper, inputs);
	}

	/**
	 * Get the controller type from which the input stem
	 *
	 * @return the type of controller
	 */
	public ControllerType getControllerType() {
		return controllerType;
	}

	/**
	 * Get the input identifier.
	 * <p>
	 * Always in upper case to avoid errors
	 *
	 * @return the identifier
	 */
	public final String getIdentifier() {
		// Upper-casing keeps key matching case-insensitive, so "a" and "A" are the same key.
		return identifier.toUpperCase();
	}

	/**
	 * Get the case sensitive identifier.
	 *
	 * @return the identifier
	 */
	public final String getCaseSensitiveIdentifier() {
		return identifier;
	}

	/**
	 * @return the valueMapper
	 */
	public final ValueMapper getValueMapper() {
		return valueMapper;
	}

	/**
	 * @return the subinputs in the correct order
	 */
	public final Input[] getSubinputs() {
		return subinputs;
	}

	/**
	 * @return whether this Input has subinputs
	 */
	public final boolean hasSubinputs() {
		return subinputs.length != 0;
	}

	/**
	 * Has the controller component at least one value that has just changed ?
	 *
	 * @return
	 */
	public final boolean justChanged() {
		updateRawValue();

		// Can be AND or OR
		if(subinputs.length <= 0) {
			return currentRunCount == JController.getInstance().getRunCount();
		}

		boolean orType = subinputType == SubinputType.OR;
		// AND starts as true and OR as false, so empty folds come out neutral.
		boolean result = !orType;

		// Not short-circuited, so every subinput refreshes its cache.
		for(Input input : subinputs) {
			if(orType) {
				result |= input.justChanged();
			} else {
				result &= input.justChanged();
			}
		}

		return result;
	}

	/**
	 * Get the current value of this Input. Follows this steps :
	 * <ol>
	 * <li>Computes the maximum input value (each sub input value is processed by its mapper as well)</li>
	 * <li>Process the result through the current mapper</li>
	 * </ol>
	 *
	 * @return the processed value
	 */
	public final float getValue() {
		updateRawValue();

		float maxAbsValue = 0;
		float mostInfluentValue = 0;

		if (getSubinputs().length <= 0) {
			mostInfluentValue = cachedRawValue;
		} else if (subinputType != SubinputType.OR) {
			Float lastValue = null;
			for(Input input : getSubinputs()) {
				float value = input.getValue();
				// Boxed Float against primitive unboxes, so this compares values. All subinputs
				// must be equal, or the result is 0.
				if(lastValue == null || lastValue == value)  {
					lastValue = value;
					mostInfluentValue = value;
				} else {
					mostInfluentValue = 0;
					break;
				}
			}

		} else {
			//OR
			for(Input input : getSubinputs()) {
				float value = input.getValue();

				float absValue = Math.abs(value);
				// The greater-or-equal test lets a later subinput win a tie; for 0.5 and -0.8 the
				// result is -0.8.
				if(absValue >= maxAbsValue) {
					mostInfluentValue = value;
					maxAbsValue = absValue;
				}
			}
		}

		//Apply mapper
		return valueMapper.map(mostInfluentValue);
	}

	/**
	 *
	 * @return The time in seconds (according to runCount) since this Input value was last different from another than the one it has now
	 */
	public final float getCurrentValueTime() {
		updateRawValue();
		int stepCount = JController.getInstance().getRunCount() - currentRunCount;
		// Assumes 60 runs per second; 120 runs give 2.0 seconds.
		return stepCount * (1 / 60f);
	}

	/**
	 * Update, if necessary, the cached value of this Input
	 */
	private void updateRawValue() {
		// Only refreshed once per run count. A value left from the last run comes first, else the
		// first event with a different value is taken; the last value, when it differs, waits for
		// the next run. So a press and a release in one run read as a press, then a release.
		int runCount = JController.getInstance().getRunCount();
		if(readRunCount != runCount) {
			readRunCount = runCount;
			float lastValue = pendingRawValue;
			if(!Float.isNaN(lastValue)) {
				cachedRawValue = lastValue;
				currentRunCount = runCount;
			}
			for(ControllerEvent event : JController.getInstance().getEvents()) {
				if(event.hasInput(this)) {
					lastValue = event.getValue();
					if(currentRunCount != runCount && cachedRawValue != lastValue) {
						cachedRawValue = lastValue;
						currentRunCount = runCount;
					}
				}
			}
			pendingRawValue = lastValue != cachedRawValue ? lastValue : Float.NaN;
		}
	}

	/**
	 * Get the list of the new values that this Input has just been set to (handle double branch
	 * structures like a mouse input ANY)
	 *
	 * @return
	 */
	public List<Float> getJustChangedValues() {
		ArrayList<Float> result = new ArrayList<>();
		this.fillJustChangedValues(result, v->v);
		// Duplicates are removed, so two subinputs changing to 1 give a single 1.
		return result.stream().distinct().collect(Collectors.toList());
	}

	private void fillJustChangedValues(List<Float> dest, ValueMapper mapper) {
		if(this.hasSubinputs()) {
			for(Input input : subinputs) {
				// Leaves use their parent's mapper, not the root's; the mapper passed in is used
				// only at the leaf step.
				input.fillJustChangedValues(dest, this.getValueMapper());
			}
		} else {
			if(this.justChanged()) {
				dest.add(mapper.map(this.getValue()));
			}
		}

	}

	public final void reset() {
		// Does not reset currentRunCount, so justChanged() can still report the old change.
		cachedRawValue = 0;
	}

	final SubinputType getSubinputType() {
		return subinputType;
	}

}
