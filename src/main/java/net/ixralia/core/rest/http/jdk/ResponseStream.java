/*
 * Wraps an HTTP response as a Stream by keeping its body InputStream as it is and parsing the
 * Content-Type and Content-Disposition headers once, in the constructor, into an optional mime
 * type, charset and file name. The accessors only return these stored values; nothing here reads
 * or closes the body.
 */
package net.ixralia.core.rest.http.jdk;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixralia.core.api.Stream;

/**
 * Download side of {@link Stream}: the live body, metadata read off the headers. The body is
 * left open and unread.
 */
final class ResponseStream implements Stream {

	/**
	 * Captures the quoted value after filename=, so attachment; filename="report.pdf" gives
	 * report.pdf, while an unquoted value gives no file name.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final InputStream content;
	private final Optional<String> mime;
	private final Optional<String> charset;
	private final Optional<String> fileName;

	ResponseStream(HttpResponse<InputStream> response) {
		this.content = response.body();
		Optional<String> contentType = response.headers().firstValue("Content-Type");
		// For "text/plain; charset=UTF-8" this keeps "text/plain"; a header that starts with ";"
		// leaves an empty part, which the filter turns into no mime.
		this.mime = contentType.map(value -> value.split(";")[0].trim()).filter(value -> !value.isEmpty());
		this.charset = contentType.flatMap(ResponseStream::charsetOf);
		this.fileName = response.headers().firstValue("Content-Disposition").flatMap(ResponseStream::fileNameOf);
	}

	private static Optional<String> charsetOf(String contentType) {
		// skip(1) drops the media type itself. The parameter name matches in any case, but the
		// value is returned as written, so "text/html; Charset=utf-8" gives "utf-8".
		return Arrays.stream(contentType.split(";")).skip(1).map(String::trim)
				.filter(parameter -> parameter.toLowerCase().startsWith("charset="))
				.map(parameter -> parameter.substring("charset=".length())).findFirst();
	}

	private static Optional<String> fileNameOf(String disposition) {
		Matcher matcher = FILE_NAME.matcher(disposition);
		return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
	}

	InputStream content() {
		return content;
	}

	public Optional<String> mime() {
		return mime;
	}

	public Optional<String> charset() {
		return charset;
	}

	public Optional<String> fileName() {
		return fileName;
	}

}
