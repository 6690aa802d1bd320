/*
 * Reads shape settings from Android theme attributes and turns them into a builder, which is a
 * DatabaseManager whose corner-treatment and corner-size fields take the chosen values.
 * createBuilderFromAttributes pulls the shapeAppearance and overlay resource ids from a view's
 * attributes, then passes them to createBuilderFromStyle. That method resolves each corner's
 * family and size through getCornerSize. toBuilder copies a model's twelve parts back into a
 * builder, and DatabaseManager.toShapeAppearanceModel goes the other way. isRoundRect reports
 * whether the current parts amount to a plain rounded rectangle for a given bounds.
 */
package app.database;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;

/**
 * Shape appearance model: corner treatments, corner sizes and edge treatments
 */
public final class ShapeAppearanceModel {
	/**
	 * A relative corner size of one half, kept as a shared constant.
	 */
	public static final RelativeCornerSize HALF_CORNER_SIZE = new RelativeCornerSize(0.5f);
	public CornerTreatment topLeftCorner;
	public CornerTreatment topRightCorner;
	public CornerTreatment bottomRightCorner;
	public CornerTreatment bottomLeftCorner;
	public CornerSize topLeftCornerSize;
	public CornerSize topRightCornerSize;
	public CornerSize bottomRightCornerSize;
	public CornerSize bottomLeftCornerSize;
	public EdgeTreatment topEdge;
	public EdgeTreatment rightEdge;
	public EdgeTreatment bottomEdge;
	public EdgeTreatment leftEdge;

	
	/**
	 * Every part gets a default: rounded corners of absolute size zero and plain edges, so no
	 * field starts null.
	 */
	public ShapeAppearanceModel() {
		this.topLeftCorner = new RoundedCornerTreatment();
		this.topRightCorner = new RoundedCornerTreatment();
		this.bottomRightCorner = new RoundedCornerTreatment();
		this.bottomLeftCorner = new RoundedCornerTreatment();
		this.topLeftCornerSize = new AbsoluteCornerSize(0.0f);
		this.topRightCornerSize = new AbsoluteCornerSize(0.0f);
		this.bottomRightCornerSize = new AbsoluteCornerSize(0.0f);
		this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0f);
		this.topEdge = new EdgeTreatment();
		this.rightEdge = new EdgeTreatment();
		this.bottomEdge = new EdgeTreatment();
		this.leftEdge = new EdgeTreatment();
	}

	/**
	 * Creates a model with all fields left unset
	 */
	public ShapeAppearanceModel(int unset) {}

	
	/**
	 * The returned builder has only its corner fields set from the style; its edge fields keep the
	 * plain EdgeTreatment instances from DatabaseManager's no-argument constructor.
	 */
	public static DatabaseManager createBuilderFromStyle(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId, CornerSize cornerSize) {
		Context cornerTypeContext = new ContextThemeWrapper(context, shapeAppearanceResId);
		// The overlay theme wraps the base theme, so overlay values win where both define an
		// attribute; an overlay id of 0 means the base theme is read alone.
		Context cornerSizeContext = shapeAppearanceOverlayResId != 0 ? new ContextThemeWrapper(cornerTypeContext, shapeAppearanceOverlayResId) : cornerTypeContext;

		// The array is recycled in the finally block, so it is released even when a read throws.
		TypedArray a = cornerSizeContext.obtainStyledAttributes(com.google.android.material.R.styleable.ShapeAppearance);
		try {
			// Each corner family falls back to the default family (cornerFamily). Each corner size
			// falls back to cornerSize, which in turn falls back to the cornerSize argument.
			int defaultCornerFamily = a.getInt(com.google.android.material.R.styleable.ShapeAppearance_cornerFamily, 0);
			int topLeftCornerFamily = a.getInt(com.google.android.material.R.styleable.ShapeAppearance_cornerFamilyTopLeft, defaultCornerFamily);
			int topRightCornerFamily = a.getInt(com.google.android.material.R.styleable.ShapeAppearance_cornerFamilyTopRight, defaultCornerFamily);
			int bottomRightCornerFamily = a.getInt(com.google.android.material.R.styleable.ShapeAppearance_cornerFamilyBottomRight, defaultCornerFamily);
			int bottomLeftCornerFamily = a.getInt(com.google.android.material.R.styleable.ShapeAppearance_cornerFamilyBottomLeft, defaultCornerFamily);

			CornerSize defaultCornerSize = getCornerSize(a, com.google.android.material.R.styleable.ShapeAppearance_cornerSize, cornerSize);
			CornerSize topLeftCornerSize = getCornerSize(a, com.google.android.material.R.styleable.ShapeAppearance_cornerSizeTopLeft, defaultCornerSize);
			CornerSize topRightCornerSize = getCornerSize(a, com.google.android.material.R.styleable.ShapeAppearance_cornerSizeTopRight, defaultCornerSize);
			CornerSize bottomRightCornerSize = getCornerSize(a, com.google.android.material.R.styleable.ShapeAppearance_cornerSizeBottomRight, defaultCornerSize);
			CornerSize bottomLeftCornerSize = getCornerSize(a, com.google.android.material.R.styleable.ShapeAppearance_cornerSizeBottomLeft, defaultCornerSize);

			// Corner treatments go into database, databasePath, executor and schemaCreator, and
			// sizes into the four repository fields, in the same order toShapeAppearanceModel
			// reads them back.
			DatabaseManager builder = new DatabaseManager();
			// Family value 1 selects a cut corner; every other value, including the default 0,
			// selects a rounded corner.
			CornerTreatment topLeftTreatment = (topLeftCornerFamily == 1 ? new CutCornerTreatment() : new RoundedCornerTreatment());
			builder.database = topLeftTreatment;
			DatabaseManager.verifyTreatment(topLeftTreatment);
			builder.deviceRepository = topLeftCornerSize;
			CornerTreatment topRightTreatment = (topRightCornerFamily == 1 ? new CutCornerTreatment() : new RoundedCornerTreatment());
			builder.databasePath = topRightTreatment;
			DatabaseManager.verifyTreatment(topRightTreatment);
			builder.sampleRepository = topRightCornerSize;
			CornerTreatment bottomRightTreatment = (bottomRightCornerFamily == 1 ? new CutCornerTreatment() : new RoundedCornerTreatment());
			builder.executor = bottomRightTreatment;
			DatabaseManager.verifyTreatment(bottomRightTreatment);
			builder.rhrRepository = bottomRightCornerSize;
			CornerTreatment bottomLeftTreatment = (bottomLeftCornerFamily == 1 ? new CutCornerTreatment() : new RoundedCornerTreatment());
			builder.schemaCreator = bottomLeftTreatment;
			DatabaseManager.verifyTreatment(bottomLeftTreatment);
			builder.timestampRepository = bottomLeftCornerSize;

			return builder;
		} finally {
			a.recycle();
		}
	}


	/**
	 * The fallback corner size passed on is absolute zero, so corners with no size anywhere in the
	 * style become square.
	 */
	public static DatabaseManager createBuilderFromAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		CornerSize cornerSize = new AbsoluteCornerSize(0);
		TypedArray a = context.obtainStyledAttributes(attrs, com.google.android.material.R.styleable.MaterialShape, defStyleAttr, defStyleRes);
		int shapeAppearanceResId = a.getResourceId(com.google.android.material.R.styleable.MaterialShape_shapeAppearance, 0);
		int shapeAppearanceOverlayResId = a.getResourceId(com.google.android.material.R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
		// The array is recycled before the style is read, since only the two resource ids are
		// needed from it.
		a.recycle();
		return createBuilderFromStyle(context, shapeAppearanceResId, shapeAppearanceOverlayResId, cornerSize);
	}
	

	/**
	 * Returns defaultValue when the attribute is absent or has any type other than dimension or
	 * fraction, for example a plain integer.
	 */
	public static CornerSize getCornerSize(TypedArray a, int index, CornerSize defaultValue) {
		TypedValue value = a.peekValue(index);
		if (value == null) {
			return defaultValue;
		}
		if (value.type == 5) { // TYPE_DIMENSION
			// The dimension is converted to whole pixels with the current display metrics, so the
			// same dp value gives a larger absolute size on a denser screen.
			return new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
		}
		if (value.type == 6) { // TYPE_FRACTION
			// With base and parent both 1, a fraction written as 50% yields 0.5, stored as a size
			// relative to the shape's bounds.
			return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
		}
		return defaultValue;
	}

	public boolean isRoundRect(RectF rectF) {
		// Edges must be exactly EdgeTreatment, so a subclass fails this check. Corners use
		// instanceof, which accepts RoundedCornerTreatment subclasses.
		int isAllEdges = (
		this.leftEdge.getClass().equals(EdgeTreatment.class) &&
		this.rightEdge.getClass().equals(EdgeTreatment.class) &&
		this.topEdge.getClass().equals(EdgeTreatment.class) &&
		this.bottomEdge.getClass().equals(EdgeTreatment.class))
		? 1 : 0;
		
		// Sizes are evaluated against rectF, so a relative and an absolute size can be equal on
		// one rectangle and differ on another; the comparison is exact float equality.
		float cornerSize = this.topLeftCornerSize.getCornerSize(rectF);
		int isCornerSizeUnchanged = (
		this.topRightCornerSize.getCornerSize(rectF) == cornerSize &&
		this.bottomLeftCornerSize.getCornerSize(rectF) == cornerSize &&
		this.bottomRightCornerSize.getCornerSize(rectF) == cornerSize)
		? 1 : 0;
		
		int isCornerTreatmentUnchanged = (
		(
		(
		this.topRightCorner instanceof RoundedCornerTreatment &&
		this.topLeftCorner instanceof RoundedCornerTreatment &&
		this.bottomRightCorner instanceof RoundedCornerTreatment) &&
		this.bottomLeftCorner instanceof RoundedCornerTreatment)) ? 1 : 0;
		
		// All three checks must hold: plain edges, four equal sizes for this rectangle, and four
		// rounded treatments; a single cut corner makes the result false.
		return (isAllEdges != 0 && isCornerSizeUnchanged != 0 && isCornerTreatmentUnchanged != 0);
	}
	
	/**
	 * The builder starts with every field unset and then takes each of the model's twelve parts by
	 * reference, so the same treatment and size objects are shared, not copied.
	 */
	public DatabaseManager toBuilder() {
		DatabaseManager builder = new DatabaseManager(0);
		builder.database = this.topLeftCorner;
		builder.databasePath = this.topRightCorner;
		builder.executor = this.bottomRightCorner;
		builder.schemaCreator = this.bottomLeftCorner;
		builder.deviceRepository = this.topLeftCornerSize;
		builder.sampleRepository = this.topRightCornerSize;
		builder.rhrRepository = this.bottomRightCornerSize;
		builder.timestampRepository = this.bottomLeftCornerSize;
		builder.statsRepository = this.topEdge;
		builder.heartRateRepository = this.rightEdge;
		builder.stressRepository = this.bottomEdge;
		builder.activityRepository = this.leftEdge;
		return builder;
	}


}
