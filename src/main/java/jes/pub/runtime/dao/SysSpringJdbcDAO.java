package jes.pub.runtime.dao;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import jes.pub.entity.FileExpand;
import jes.pub.entity.FileExpandKey;
import jes.subsystem.dao.FileExpandMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Plain JDBC access to the system tables, and downloads of stored files.
 */
@Repository
public class SysSpringJdbcDAO {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private FileExpandMapper fileExpandMapper;

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * Writes the stored file (ssId, fileKey) to the response as a zip holding it, named after the
	 * file; answers 404 when there is no such file.
	 */
	public void downloadFileToZip(String ssId, String fileKey, HttpServletResponse response) throws IOException {
		FileExpandKey key = new FileExpandKey();
		key.setSsId(ssId);
		key.setFileKey(fileKey);
		FileExpand file = fileExpandMapper.selectByPrimaryKey(key);
		if (file == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition",
				"attachment; filename*=UTF-8''" + URLEncoder.encode(file.getFileName() + ".zip", "UTF-8").replace("+", "%20"));
		ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
		zip.putNextEntry(new ZipEntry(file.getFileName()));
		zip.write(file.getFileBlob());
		zip.closeEntry();
		zip.finish();
	}
}
