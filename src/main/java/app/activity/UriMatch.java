package app.activity;

/**
 * A uri matched by the library's registry: the match code (upper 4 bits the entity kind, see RestProvider) and
 * the entity that serves it.
 */
public final class UriMatch<T> {
	private final int code;
	private final T entity;

	public UriMatch(int code, T entity) {
		this.code = code;
		this.entity = entity;
	}

	public int getCode() {
		return code;
	}

	public T getEntity() {
		return entity;
	}

	@Override
	public String toString() {
		return "UriMatch{code=0x" + Integer.toHexString(code) + " entity=" + entity + '}';
	}
}
