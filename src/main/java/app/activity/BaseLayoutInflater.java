package app.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewWrapper;

import com.lanvobex.widget.base.BasePowerWidgetApplication;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inflater that resolves bare tag names against WIDGET_PACKAGES, caches view constructors, applies
 * its own filter with cached verdicts, and can insert the root at a given position and report each
 * added view to a ViewAddListener.
 */
public class BaseLayoutInflater extends LayoutInflater {
	// ///////////////////////////////////
	// Constants

	private static final String[] WIDGET_PACKAGES = new String[] {
		"com.lanvobex.widget.base.",
		"android.widget.",
		"android.view.",
		"android.app.",
		"android.webkit."
	};

	protected static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

	/**
	 * Static, so it is shared by every inflater and clone. It is keyed by the name as passed,
	 * without the prefix, so the first class resolved for a name is reused for every later lookup
	 * of that name.
	 */
	protected static final LruMap<String, Constructor<?>> constructorCache = new LruMap<String, Constructor<?>>();


	// ///////////////////////////////////
	// Fields

	private static Class<?>[] constructorSignature = new Class<?>[] {
		Context.class,
		AttributeSet.class
	};

	private Filter filter;
	/**
	 * Verdicts of the filter per name, so a class is loaded again only for the first check after a
	 * cache hit. It is replaced whenever a non-null filter is set.
	 */
	private HashMap<String, Boolean> filterMap;

	/** Arguments used when constructing views: the view context and its attributes. */
	protected final Object[] constructorArgs = new Object[2];

	/** Lazily obtained constructor arguments of the base class, used for the super.createView() fallback */
	private Object[] constructorArgsCache;

	private TypedValue tempValue;
	/**
	 * Only the (Context, byte) constructor sets this, and the byte value is ignored. It enables
	 * the name-based layout fallback in parseInclude.
	 */
	private final boolean useAppIds;
	private final Context context;
    private LayoutInflater.Factory2 privateFactory;

	private static final int[] THEME_ATTRS = new int[]{
		android.R.attr.theme
	};

	private static final int[] INCLUDE_ATTRS;

	static {
		// theme, layout and an app attribute that allows an include without a valid layout
		INCLUDE_ATTRS = new int[] {
			android.R.attr.theme,
			android.R.attr.layout,
			2130772488,
		};
	}

	/**
	 * Used only to name the file in error messages. A value of 0 means the layout came from a
	 * caller-supplied parser.
	 */
	private int layoutRes;

	// ///////////////////////////////////
	// Constructors

	public BaseLayoutInflater(final Context context) {
		super(context);
		this.context = context;
		this.useAppIds = false;
	}

	public BaseLayoutInflater(final Context context, byte opt) {
		super(context);
		this.context = context;
		this.useAppIds = true;
	}

	/**
	 * Clone layout inflater for new context.
	 *
	 * @see #cloneInContext(Context)
	 */
	public BaseLayoutInflater(final LayoutInflater original, final Context newContext) {
		super(original, newContext);
		// Cloning requires the original to be a BaseLayoutInflater, otherwise the cast throws
		// ClassCastException.
		BaseLayoutInflater ba = (BaseLayoutInflater) original;
		this.useAppIds = ba.useAppIds;
		this.privateFactory = ba.privateFactory;
		this.context = newContext;
		// Share the same filter as the original.
		setFilter(original.getFilter());
	}

	// ///////////////////////////////////
	// Other methods

	/** Thrown if the class is not allowed to be inflated */
	private static InflateException notAllowedException(final String name, String prefix, final AttributeSet attrs) {
		return new InflateException(attrs.getPositionDescription() + ": Class not allowed to be inflated "
			+ (prefix != null ? prefix + name : name));
	}

	/**
	 * Creates a view for the given tag, applying the android:theme wrapper if allowed
	 */
	private android.view.View createViewFromTag(final android.view.View parent, final int pos,
												String name, final Context viewContext, final XmlPullParser parser,
												final AttributeSet attrs, final boolean ignoreThemeAttr,
												final Object cookie1, final Object cookie2) {
		if (name.equals("view")) {
			name = attrs.getAttributeValue(null, "class");
		}

		android.view.View v = null;

		// Apply a theme wrapper, if allowed and one is specified.
		Context viewContextWrapped;
		// Callers pass true when an include already wrapped the context with its theme, so the
		// included root's own android:theme is not applied on top of it.
		if (!ignoreThemeAttr) {
			final TypedArray ta = viewContext.obtainStyledAttributes(attrs, THEME_ATTRS);
			final int themeResId = ta.getResourceId(0/*STYLE_THEME*/, 0);
			if (themeResId != 0) {
				viewContextWrapped = new ContextThemeWrapper(viewContext, themeResId);
			} else {
				viewContextWrapped = viewContext;
			}
			ta.recycle();
		} else {
			viewContextWrapped = viewContext;
		}

		try {
			v = tryCreateView(parent, pos, name, viewContextWrapped, parser, attrs, cookie1, cookie2);
		} catch (final InflateException e) {
			throw e;
		} catch (final ClassNotFoundException e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription()
				+ ": Error inflating class " + name, e);
			// The stack trace is emptied, so the exception carries only the position message and
			// its cause.
			ie.setStackTrace(EMPTY_STACK_TRACE);
			throw ie;
		}

		return v;
	}

	/**
	 * Creates a view by its class name and package prefix, caching constructors and honoring the filter
	 */
	@SuppressWarnings("unchecked")
	private android.view.View createViewByName(final String name/*className*/, final String prefix/*package*/,
										final AttributeSet attrs) throws ClassNotFoundException, InflateException {
		android.view.View view = null;
		Class<? extends android.view.View> clazz = null;

		// From API 29 the platform createView takes the context directly, so the cache, the filter
		// and the private-field path below run only on older versions. The tag's context (slot 0)
		// carries its android:theme.
		if (Build.VERSION.SDK_INT >= /*Build.VERSION_CODES.Q*/29) {
			view = super.createView((Context) constructorArgs[0], name, prefix, attrs);
			return view;
		}

		final Context context = getContext();
		final Object[] constructorArgs = this.constructorArgs;

		try {
			final LayoutInflater.Filter filter = this.filter;
			Constructor<? extends android.view.View> constructor = (Constructor<? extends android.view.View>) constructorCache.get(name);
			// 1. constructor already cached
			if (constructor != null) {
				// 1.1 check cached result of the filter
				if (filter != null) {
					final Boolean allowed = filterMap.get(name);
					// 1.2 not checked yet - load class and ask the filter
					if (allowed == null) {
						// asSubclass throws ClassCastException for a class that is not a View,
						// which is reported as "Class is not a View".
						clazz = context.getClassLoader().loadClass(prefix != null ? (prefix + name) : name).asSubclass(android.view.View.class);
						final boolean isAllowed = clazz != null && filter.onLoadClass(clazz);
						filterMap.put(name, isAllowed ? Boolean.TRUE : Boolean.FALSE);
						if (!isAllowed) {
							throw notAllowedException(name, prefix, attrs);
						}
					// 1.3 filtered
					} else if (allowed.equals(Boolean.FALSE)) {
						throw notAllowedException(name, prefix, attrs);
					}
				}
			// 2. constructor is not cached - need to load class for it
			} else {
				clazz = context.getClassLoader().loadClass(prefix != null ? (prefix + name) : name).asSubclass(android.view.View.class);

				if (clazz != null) {
					// 2.1 filter rejects loaded class
					if (filter != null && !filter.onLoadClass(clazz)) {
						throw notAllowedException(name, prefix, attrs);
					}

					// 2.2 need new constructor to instantiate from class
					try {
						// getConstructor finds only public constructors. Any other class goes to
						// the super.createView path below.
						constructor = clazz.getConstructor(constructorSignature);
						constructor.setAccessible(true);
					} catch (final NoSuchMethodException e1) {
						Object[] constructorArgsCache = this.constructorArgsCache;
						// Lazy init.
						if (constructorArgsCache == null) {
							if (Build.VERSION.SDK_INT < /*Build.VERSION_CODES.Q*/29) {
								try {
									// Reads the private argument array of LayoutInflater, so that
									// super.createView sees a context in slot 0.
									final Field mConstructorArgs = LayoutInflater.class.getDeclaredField("mConstructorArgs");
									if (mConstructorArgs != null) {
										mConstructorArgs.setAccessible(true);
										constructorArgsCache = (Object[]) mConstructorArgs.get(this);

										this.constructorArgsCache = constructorArgsCache;
									}
								} catch (final Throwable e) {
									Log.e("BaseLayoutInflater", "", e);
								}
							}
							// Can be null if the field isn't accessible
							if (constructorArgsCache == null) {
								this.constructorArgsCache = constructorArgsCache = new Object[2];
							}
						}
						if (constructorArgsCache[0] == null) {
							constructorArgsCache[0] = context;
						}

						// Let super handle classes without the (Context, AttributeSet) constructor
						view = super.createView(name, prefix, attrs);
						// Clears the context again so the shared array does not keep it.
						constructorArgsCache[0] = null;

						return view;
					}
					// Only constructors with the (Context, AttributeSet) signature are cached.
					// Classes handled by super are loaded again on every use.
					constructorCache.put(name, constructor);
				}
			}

			// 3. Instantiate constructor
			if (constructor != null) {
				// Slot 0 already holds the view context set by tryCreateView or inflateFromParser.
				constructorArgs[1] = attrs;
				view = constructor.newInstance(constructorArgs);
			}

			if (view instanceof android.view.ViewStub) {
				// Use 'constructorArgs[0]' instead of 'context' because it might have been rewritten
				((android.view.ViewStub) view).setLayoutInflater(cloneInContext((Context) constructorArgs[0]));
			}
			return view;

		} catch (final ClassCastException e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Class is not a View "
				+ (prefix != null ? (prefix + name) : name), e);
			ie.setStackTrace(EMPTY_STACK_TRACE);
			throw ie;
		} catch (final ClassNotFoundException e) {
			// If loadClass fails, we should propagate the exception.
			throw e;
		} catch (final InvocationTargetException e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class "
				+ (clazz == null ? "<unknown>" : clazz.getName()) + " " + (e.getCause() != null ? e.getCause().getMessage() : ""), e);
			ie.setStackTrace(EMPTY_STACK_TRACE);
			throw ie;
		} catch (final Exception e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class "
				+ (clazz == null ? "<unknown>" : clazz.getName()), e);
			ie.setStackTrace(EMPTY_STACK_TRACE);
			throw ie;
		}
	}

	@SuppressWarnings("NullArgumentToVariableArgMethod")
	private static void skipChildren(final XmlPullParser parser) throws XmlPullParserException, IOException {
		// Consumes everything up to the end tag of the current element, or up to the end of the
		// document.
		int depth = parser.getDepth();
		int type;
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
			&& type != XmlPullParser.END_DOCUMENT);
	}

	private void parseInclude(final XmlPullParser parser, Context context, final android.view.View parent, final int pos,
							  final AttributeSet attrs, final Object cookie1, final Object cookie2, final ViewAddListener listener)
		throws XmlPullParserException, IOException {
		if (!(parent instanceof ViewGroup)) {
			throw new InflateException("<include /> can only be used inside of a ViewGroup");
		}

		// Indexes 0, 1 and 2 below follow the order of INCLUDE_ATTRS.
		final TypedArray ta = context.obtainStyledAttributes(attrs, INCLUDE_ATTRS);
		final int themeResId = ta.getResourceId(0/*STYLE_THEME*/, 0);
		int layout = ta.getResourceId(1/*IS_LAYOUT*/, 0);
		final boolean isTransparent = ta.getBoolean(2, false);
		final boolean hasThemeOverride = themeResId != 0;
		ta.recycle();

		// If the layout is pointing to a theme attribute, we have to
		// massage the value to get a resource identifier out of it.

		if (useAppIds && layout == 0) {
			// Falls back first to a raw resource value, then to a "?name" value looked up as an
			// attr in the app's resource package. For example, "?foo" is looked up as "foo".
			layout = attrs.getAttributeResourceValue(null, "layout", 0);
			if (layout == 0) {
				String value = attrs.getAttributeValue(null, "layout");
				if (value != null && value.length() > 0) {
					layout = context.getResources().getIdentifier(value.substring(1), "attr", ((BasePowerWidgetApplication) context.getApplicationContext()).getResourcePackageName());
				} else if (!isTransparent) {
					throw new InflateException("You must specify a layout in the"
						+ " include tag: <include layout=\"@layout/layoutID\" />");
				}
			}


			if (tempValue == null) {
				tempValue = new TypedValue();
			}
			// When the id is a theme attribute, it is replaced by the layout it resolves to. If
			// resolution fails, the id is kept as it is.
			if (layout != 0 && context.getTheme().resolveAttribute(layout, tempValue, true)) {
				layout = tempValue.resourceId;
			}
		}

		// With the flag at index 2 set, an include without a layout adds nothing, and its children
		// are still skipped below.
		if (layout == 0) {
			// A missing layout is only allowed when the include is marked so
			if (!isTransparent) {
				String value = attrs.getAttributeValue(null, "layout");
				throw new InflateException("You must specify a valid layout "
					+ "reference. The layout ID " + value + " is not valid.");
			}
		} else {
			final Context includeContext;
			if (hasThemeOverride) {
				includeContext = new ContextThemeWrapper(context, themeResId);
			} else {
				includeContext = context;
			}
			final XmlResourceParser childParser = includeContext.getResources().getLayout(layout);

			try {
				final AttributeSet childAttrs = Xml.asAttributeSet(childParser);

				int type;
				while ((type = childParser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
					// Empty loop
				}

				if (type != XmlPullParser.START_TAG) {
					throw new InflateException(childParser.getPositionDescription() + ": No start tag found!");
				}

				final String childName = childParser.getName();

				if ("merge".equals(childName)) {
					// The <merge> tag doesn't support android:theme, so
					// nothing special to do here.
					rInflate(childParser, parent, pos, includeContext, childAttrs, false, cookie1, cookie2, listener);
				} else {
					// hasThemeOverride is passed as ignoreThemeAttr, so a theme on the include
					// wins over one on the included root.
					final android.view.View view = createViewFromTag(parent, pos, childName, includeContext, parser, childAttrs, hasThemeOverride, cookie1, cookie2);
					if (view != null) {
						final ViewGroup group = (ViewGroup) parent;

						System.nanoTime();
						// Reads id, visibility and the layout flag from the include tag itself,
						// not from the included root. The value -1 means "not set".
						final TypedArray a = includeContext.obtainStyledAttributes(attrs, com.lanvobex.audioplayer.R.styleable.Include);
						final int id = a.getResourceId(0/*ANDROID_ID*/, -1);
						final int visibility = a.getInt(1/*VISIBILITY*/, -1);
						final boolean forceAdd = a.hasValue(2);

						a.recycle();

						ViewGroup.LayoutParams params = null;

						// Create layout params from the <include /> tag, if it has them
						if (forceAdd) {
							try {
								params = group.generateLayoutParams(attrs);
							} catch (final RuntimeException e) {
								// Ignore, just fail over to child attrs.
							}
						}

						if (params == null) {
							params = group.generateLayoutParams(childAttrs);
						}

						view.setLayoutParams(params);

						// Inflate all children.
						inflateChildren(childParser, view, childAttrs, true, cookie1, cookie2, listener);

						// Attempt to override the included layout's android:id with the
						// one set on the <include /> tag itself.
						if (id != -1) {
							view.setId(id);
						}

						// While we're at it, let's try to override android:visibility.
						switch (visibility) {
							case 0:
								view.setVisibility(/*VISIBLE*/android.view.View.VISIBLE);
								break;
							case 1:
								view.setVisibility(/*INVISIBLE*/android.view.View.INVISIBLE);
								break;
							case 2:
								view.setVisibility(/*GONE*/android.view.View.GONE);
								break;
						}

						// Add newly copied view
						group.addView(view, pos);
						if (listener != null) {
							listener.onViewAdded(view, group);
						}
					}
				}
			} finally {
				childParser.close();
			}
		}

		// Consumes any children of the include tag itself.
		skipChildren(parser);
	}

	private static void parseRequestFocus(final XmlPullParser parser, final android.view.View parent)
		throws XmlPullParserException, IOException {
		parent.requestFocus();
		skipChildren(parser);
	}

	@SuppressWarnings("NullArgumentToVariableArgMethod")
	private void rInflate(final XmlPullParser parser, android.view.View parent, int pos, final Context context,
						  final AttributeSet attrs, final boolean finishInflate, final Object cookie1, final Object cookie2, final ViewAddListener listener) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		int type;

		// Processes only direct and nested elements of the current element, stopping at its end
		// tag.
		while (((type = parser.next()) != XmlPullParser.END_TAG ||
			parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			final String name = parser.getName();

			switch (name) {
				case "requestFocus":
					parseRequestFocus(parser, parent);
					break;
				case "tag":
					parseTag(parser, parent, attrs);
					break;
				case "include":
					if (parser.getDepth() == 0) {
						throw new InflateException("<include /> cannot be the root element");
					}
					final int childCount = pos != -1 ? ((ViewGroup) parent).getChildCount() : 0;
					parseInclude(parser, context, parent, pos, attrs, cookie1, cookie2, listener);
					if (pos != -1) {
						pos += ((ViewGroup) parent).getChildCount() - childCount;
					}
					break;
				case "merge":
					throw new InflateException("<merge /> must be the root element");
				default:
					final android.view.View view = createViewFromTag(parent, pos, name, context, parser, attrs, false, cookie1, cookie2);
					if (view != null) {
						addToGroup(parser, parent, pos, view, attrs, cookie1, cookie2, listener);
						// With pos -1, each child is appended. Otherwise children go to
						// consecutive indexes: pos 2 places them at 2, 3, 4.
						if (pos != -1) {
							pos++;
						}
					}
					break;
			}
			System.nanoTime();
		}

		// merge passes false, so the root's onFinishInflate is not called for merged children.
		if (finishInflate) {
			ViewWrapper.callOnFinishInflate(parent);
		}
	}

	private void addToGroup(final XmlPullParser parser, final android.view.View parent, final int pos, final android.view.View view,
							final AttributeSet attrs, final Object cookie1, final Object cookie2, final ViewAddListener listener) throws XmlPullParserException, IOException {
		if (parent instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) parent;
			// attrs reads the parser's current element, so the params must be generated before
			// inflateChildren advances the parser. A parent that is not a ViewGroup gets no child
			// added.
			final ViewGroup.LayoutParams params = group.generateLayoutParams(attrs);
			inflateChildren(parser, view, attrs, true, cookie1, cookie2, listener);
			group.addView(view, pos, params);
			if (listener != null) {
				listener.onViewAdded(view, group);
			}
		}
	}

	private static void parseTag(final XmlPullParser parser, final android.view.View parent, final AttributeSet attrs)
		throws XmlPullParserException, IOException {
		final Context context = parent.getContext();
		final TypedArray ta = context.obtainStyledAttributes(attrs, com.lanvobex.audioplayer.R.styleable.ViewTag);
		// Key is a resource id that defaults to 0, and the value is the tag text.
		final int key = ta.getResourceId(1/*KEY*/, 0);
		final CharSequence value = ta.getText(0/*VALUE*/);
		parent.setTag(key, value);
		ta.recycle();
		skipChildren(parser);
	}

	// ///////////////////////////////////
	// Overrides

	/**
	 * Resolves tags without a package against the known widget packages.
	 */
	@Override
	protected final android.view.View onCreateView(final android.view.View parent, final String name, final AttributeSet attrs) throws ClassNotFoundException {
		android.view.View v;
		// Resolves View and ViewStub directly under android.view. A ClassNotFoundException here
		// propagates instead of trying the other packages.
		if ("View".equals(name) || "ViewStub".equals(name)) {
			v = createViewByName(name, "android.view.", attrs);
			if (v != null) return v;
		}
		// Just cycling through all packages
		for (String prefix : WIDGET_PACKAGES) {
			try {
				v = createViewByName(name, prefix, attrs);
				if (v != null) {
					return v;
				}
			} catch (final ClassNotFoundException e) {
				// Try the next package.
			}
		}

		// Wrapped with file and position by inflateFromParser.
		throw new RuntimeException("No tag implementation found for " + name);
	}

	/** Override to be able to have own filters */
	@Override
	public final LayoutInflater.Filter getFilter() {
		return filter;
	}

	@Override
	public final android.view.View inflate(final int resource, final ViewGroup root) {
		boolean attachToRoot = root != null;
		return inflate(resource, root, attachToRoot);
	}

	/** Override for setting layout res */
	@Override
	public final android.view.View inflate(final int resource, final ViewGroup root, final boolean attachToRoot) {
		final Resources res = getContext().getResources();
		// Set before parsing so error messages can name the file.
		layoutRes = resource;
		final XmlResourceParser parser = res.getLayout(resource);

		try {
			return inflateFromParser(parser, root, attachToRoot, -1, null/*cookie1*/, null/*cookie2*/, null);
		} finally {
			parser.close();
		}
	}

	/**
	 * Override to reset layout res
	 */
	@Override
	public final android.view.View inflate(final XmlPullParser parser, final ViewGroup root) {
		final boolean attachToRoot = root != null;
		layoutRes = 0;
		return inflateFromParser(parser, root, attachToRoot, -1, null/*cookie1*/, null/*cookie2*/, null);
	}

	/**
	 * Override to reset layout res
	 */
	@Override
	public final android.view.View inflate(final XmlPullParser parser, final ViewGroup root, final boolean attachToRoot) {
		layoutRes = 0;
		return inflateFromParser(parser, root, attachToRoot, -1, null/*cookie1*/, null/*cookie2*/, null);
	}

	/** Create a cloned layout inflater per context */
	@Override
	public LayoutInflater cloneInContext(final Context newContext) {
		return new BaseLayoutInflater(this, newContext);
	}

	@Override
	public final void setFilter(final Filter filter) {
		this.filter = filter;
		super.setFilter(filter);
		if (filter != null) {
			// Setting a new filter drops the cached verdicts. Setting null keeps the old map,
			// which is unused while the filter is null.
			filterMap = new HashMap<>();
		}
	}

	// ///////////////////////////////////
	// Own methods

	/**
	 * Inflates the layout into root at the given position, notifying the ViewAddListener about added views.
	 */
	public final android.view.View inflateWithListener(final int resource, final ViewGroup root, int flags, final ViewAddListener listener) {
		final XmlResourceParser parser = getContext().getResources().getLayout(resource);
		layoutRes = resource;
		try {
			// flags is the insert index in root, and -1 appends. The root is always attached.
			return inflateFromParser(parser, root, true, flags, null/*cookie1*/, null/*cookie2*/, listener);
		} finally {
			parser.close();
		}
	}

	/**
	 * Creates the view for a tag via the factories, the private factory, or by class name.
	 */
	protected android.view.View tryCreateView(final android.view.View parent, final int pos, final String name/*actually class name*/, final Context viewContext,
											  final XmlPullParser parser, final AttributeSet attrs, final Object cookie1, final Object cookie2) throws ClassNotFoundException {
		android.view.View view = null;

		// Factory2 takes precedence, and Factory is consulted only when no Factory2 is set. The
		// private factory runs only when both return null.
		final LayoutInflater.Factory2 factory2 = getFactory2();
		if (factory2 != null) {
			view = factory2.onCreateView(parent, name, viewContext, attrs);
		} else {
			final LayoutInflater.Factory factory = getFactory();
			if (factory != null) {
				view = factory.onCreateView(name, viewContext, attrs);
			}
		}

		if (view == null) {
			Factory2 privateFactory = this.privateFactory;
			if (privateFactory != null) {
				view = privateFactory.onCreateView(parent, name, viewContext, attrs);
			}
		}

		if (view == null) {
			final Object lastContext = constructorArgs[0];
			// Swapped and restored so that a themed context from this tag does not leak to
			// siblings or to an outer inflation.
			constructorArgs[0] = viewContext;
			try {
				// Names without a dot are searched across the widget packages. Dotted names are
				// loaded exactly as given.
				if (-1 == name.indexOf('.')) {
					view = onCreateView(parent, name, attrs);
				} else {
					view = createViewByName(name, /*prefix*/null, attrs);
				}
				if (view == null) {
					throw new InflateException(attrs.getPositionDescription() + ": failed to resolve tag=" + name);
				}
			} finally {
				constructorArgs[0] = lastContext;
			}
		}
		return view;
	}

	/** Inflates the layout from the parser, passing the cookies and the ViewAddListener down to all views */
	protected android.view.View inflateFromParser(final XmlPullParser parser, final ViewGroup root, final boolean attachToRoot, final int flags,
												  final Object cookie1, final Object cookie2, final ViewAddListener listener) {
		final Object[] constructorArgs = this.constructorArgs;
		final Context context = getContext();
		final AttributeSet attrs = Xml.asAttributeSet(parser);
		// Saved and restored so that inflation started from inside a view constructor does not
		// lose the outer context.
		final Context lastContext = (Context) constructorArgs[0];
		constructorArgs[0] = context;
		View result = root;
		try {
			// Look for the root node.
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}

			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
			}

			final String name = parser.getName();

			if ("merge".equals(name)) {
				// A merge root needs a root to receive its children, and those children are
				// inserted at the flags position.
				if (root == null || !attachToRoot) {
					throw new InflateException("<merge /> can be used only with a valid "
						+ "ViewGroup root and attachToRoot=true, root="
						+ root + " attachToRoot=" + attachToRoot);
				}
				rInflate(parser, root, flags, context, attrs, false, cookie1, cookie2, listener);
			} else {
				// Temp is the root view that was found in the xml
				final View temp = createViewFromTag(root, flags, name, context, parser, attrs, false, cookie1, cookie2);
				if (temp == null) {
					throw new InflateException(attrs.getPositionDescription() + ": failed to inflate root name=" + name);
				}

				// Inflate all children under temp against its context.
				ViewGroup.LayoutParams params = null;

				if (root != null) {
					// Create layout params that match root, if supplied
					params = root.generateLayoutParams(attrs);
					if (!attachToRoot) {
						// Set the layout params for temp if we are not
						// attaching. (If we are, we use addView, below)
						temp.setLayoutParams(params);
					}
				}
				inflateChildren(parser, temp, attrs, true, cookie1, cookie2, listener);
				// We are supposed to attach all the views we found (int temp)
				// to root. Do that now.
				if (root != null && attachToRoot) {
					// flags is the insert index, and -1 appends.
					root.addView(temp, flags, params);
				}
				if (listener != null) {
					// Called even when the view is not attached, and root may be null.
					listener.onViewAdded(temp, root);
				}

				// Decide whether to return the root that was passed in or the
				// top view found in xml.
				if (root == null || !attachToRoot) {
					result = temp;
				}
			}
		} catch (final XmlPullParserException e) {
			final InflateException ex = new InflateException(e.getMessage(), e);
			ex.setStackTrace(EMPTY_STACK_TRACE);
			throw ex;
		} catch (final Exception e) {
			// Names the resource file when known, and otherwise the parser.
			final String str = layoutRes != 0 ? ("File: " + context.getResources().getResourceName(layoutRes)) : parser.toString();
			final InflateException ex = new InflateException( str
				+ " -> " + parser.getPositionDescription()
				+ ": " + e.getMessage(), e);
			ex.setStackTrace(EMPTY_STACK_TRACE);
			throw ex;
		} finally {
			// Don't retain static reference on context + cleanup
			constructorArgs[0] = lastContext;
			constructorArgs[1] = null;
		}

		return result;
	}

	/** Inflates all children of the given view using its own context */
	protected void inflateChildren(final XmlPullParser parser, final android.view.View parent, final AttributeSet attrs, final boolean finishInflate,
								   final Object cookie1, final Object cookie2, final ViewAddListener listener) throws XmlPullParserException, IOException {
		// Children use the parent's own context, which may be a theme wrapper, and are always
		// appended.
		rInflate(parser, parent, -1, parent.getContext(), attrs, finishInflate, cookie1, cookie2, listener);
	}


	// ///////////////////////////////////
	// Internal classes

	public interface ViewAddListener {
		/** Called when view is added to parent */
		void onViewAdded(android.view.View child, ViewGroup parent);
	}
}
