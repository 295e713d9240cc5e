package jes.pub.ext.spring;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractGenericHttpMessageConverter;

/**
 * Reads and writes JSON bodies with Jackson 1.x, the library the entities' annotations belong to.
 */
public class JacksonMessageConverter extends AbstractGenericHttpMessageConverter<Object> {

	/**
	 * One mapper serves every request. Nothing here configures it, so Jackson's defaults apply.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	public JacksonMessageConverter() {
		super(MediaType.APPLICATION_JSON, new MediaType("application", "*+json"));
		// Content types written without a charset get UTF-8 added.
		setDefaultCharset(java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	public Object read(Type type, Class<?> contextClass, HttpInputMessage inputMessage) throws IOException {
		// A JavaType built from the full generic Type keeps its type arguments, so a List<User>
		// body becomes User objects rather than maps.
		JavaType javaType = mapper.getTypeFactory().constructType(type);
		return mapper.readValue(inputMessage.getBody(), javaType);
	}

	@Override
	protected Object readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage) throws IOException {
		return mapper.readValue(inputMessage.getBody(), clazz);
	}

	@Override
	protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException {
		// The declared type is not used, so the value's runtime class decides which properties are
		// written.
		mapper.writeValue(outputMessage.getBody(), object);
	}
}
