/*
 * Holds the help content as a tree of chapters and sections and moves it to and from XML with
 * JAXB. A subclass supplies the bundled resource stream and a file location. The boolean
 * constructor loads from the file when debugMode is set and the file exists, and otherwise from
 * the resource. Loading unmarshals a fresh instance of the runtime class and copies its part list
 * into this one, so the runtime class, such as PhoyoHelpData, serves as the XML root.
 */
package xy.phoyo.help;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import xy.phoyo.error.UnexpectedError;

public abstract class AbstractHelpData {

	private List<AbstractPartData> partDatas = new ArrayList<AbstractHelpData.AbstractPartData>();

	/**
	 * Loads nothing. JAXB creates instances through the no-argument path while unmarshalling, so
	 * loading does not recurse.
	 */
	protected AbstractHelpData() {
	}

	/**
	 * In debug mode a missing file leaves the part list empty instead of failing. Read errors are
	 * rethrown unchecked as UnexpectedError.
	 */
	protected AbstractHelpData(boolean debugMode) {
		try {
			if (debugMode) {
				if (getFile().exists()) {
					loadFromFile();
				}
			} else {
				loadFromStream(getResourceAsStream());
			}
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}

	protected abstract InputStream getResourceAsStream();

	protected abstract File getFile();

	/**
	 * Element names select the subclass: chapter maps to ChapterData and section maps to
	 * SectionData. ChapterData repeats this mapping, so chapters can nest to any depth.
	 */
	@XmlElements({ @XmlElement(name = "chapter", type = ChapterData.class), @XmlElement(name = "section", type = SectionData.class) })
	public List<AbstractPartData> getPartDatas() {
		return partDatas;
	}

	public void setPartDatas(List<AbstractPartData> partDatas) {
		this.partDatas = partDatas;
	}

	public static abstract class AbstractPartData implements Serializable {
		private String title = "<no title>";

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

	}

	public static class ChapterData extends AbstractPartData {

		private String description = "";
		private List<AbstractPartData> partDatas = new ArrayList<AbstractHelpData.AbstractPartData>();

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		@XmlElements({ @XmlElement(name = "chapter", type = ChapterData.class), @XmlElement(name = "section", type = SectionData.class) })
		public List<AbstractPartData> getPartDatas() {
			return partDatas;
		}

		public void setPartDatas(List<AbstractPartData> partDatas) {
			this.partDatas = partDatas;
		}

	}

	public static class SectionData extends AbstractPartData {

		private String content = "";

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

	public void loadFromFile() throws IOException {
		FileInputStream input = new FileInputStream(getFile());
		try {
			loadFromStream(input);
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Any failure, including the cast of the unmarshalled result, surfaces as IOException. Only
	 * partDatas is taken from the loaded object.
	 */
	public void loadFromStream(InputStream inputStream) throws IOException {
		AbstractHelpData loaded;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(getClass());
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			loaded = (AbstractHelpData) jaxbUnmarshaller.unmarshal(inputStream);
		} catch (Exception e) {
			throw new IOException(e);
		}
		this.partDatas = loaded.partDatas;
	}

	/**
	 * Marshals into memory first, so a serialization failure leaves the existing file untouched.
	 * Errors while closing are ignored.
	 */
	public void saveToFile() throws IOException {
		ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
		saveToStream(memoryStream);
		FileOutputStream fileStream = new FileOutputStream(getFile());
		try {
			fileStream.write(memoryStream.toByteArray());
		} finally {
			try {
				fileStream.close();
			} catch (Exception e) {
			}
		}
	}

	public void saveToStream(OutputStream outputStream) throws IOException {
		AbstractHelpData toSave = this;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(toSave, outputStream);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
