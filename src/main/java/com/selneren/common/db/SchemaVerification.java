package com.selneren.common.db;

import com.selneren.common.db.model.DbModel;
import com.selneren.common.db.model.XmlConverter;
import com.selneren.common.db.model.compare.SchemaSubsetVisitor;
import com.selneren.common.db.model.compare.Visitor;
import com.selneren.common.db.model.objects.Schema;

import java.io.File;
import java.sql.Connection;

/**
 * SchemaVerification is used to verify that the schema that is configured in 
 * the database is a superset of its originating design. The 
 * schema design is extracted from an xml file.  The location of the schema 
 * root needs to be set along with the specific connection to the database.
 * 
 * The schema are the same if the current implementation has at least everything
 * in the original design, although it is apt to have more.
 *
 */
public class SchemaVerification {

	/**
	 * Appended to the root's absolute path, e.g. root /db gives /db/schema/schema.xml with "/" as
	 * separator.
	 */
	public static final String DIRECTORY_STRUCTURE = File.separator + "schema"
			+ File.separator + "schema.xml";
	private Schema xmlSchema;
	private Schema databaseSchema;

	// ~~~ constructor

	/**
	 * Build a verifier from a schema file under the given root and the given
	 * schema.  The schema read from the file is used as the database schema,
	 * and the given schema as the xml schema.
	 */
	public SchemaVerification(File dbRoot, Schema xmlSchema) {
		setUp(dbRoot, xmlSchema);
		// setUp stores the file's schema as xml and the given one as database. The swap reverses
		// this, so the file becomes the actual side and the given schema the expected side.
		Schema x = this.xmlSchema;
		this.xmlSchema = this.databaseSchema;
		this.databaseSchema = x;
	}

	/**
	 * Build a verifier against the original schema design (expected) and the
	 * current configuration of the database (actual).
	 */
	public SchemaVerification(File schemaRoot, String moduleId,
			Connection dbSchema) {
		super();
		try {
			setUp(schemaRoot, moduleId, dbSchema);
		} catch (Exception e) {
			// Any setup failure, checked or not, is rethrown as SchemaException, since this
			// constructor declares no checked exceptions.
			throw new SchemaException("Unable to setup schemas for verification: " + e.getMessage(), e);
		}
	}

	// ~~~ implementation

	/** Compares designed schema definition with the actual schema in the database.
	 */
	public boolean verifySchemas() {

		// Both schemas are checked here rather than at construction, because the setters can
		// replace either with null.
		if (this.databaseSchema == null) {
			throw new SchemaException("The database schema is null.");
		}

		if (this.xmlSchema == null) {
			throw new SchemaException("The xml schema is null.");
		}

		// The database schema goes to the visitor and the xml schema is visited. This order
		// decides which side may hold extra objects.
		Visitor v = new SchemaSubsetVisitor(databaseSchema);
		v.visit(xmlSchema);
		return v.verify();
	}

	// ~~~ getters/ setters

	public Schema getDatabaseSchema() {
		return databaseSchema;
	}

	public void setDatabaseSchema(Schema databaseSchema) {
		this.databaseSchema = databaseSchema;
	}

	public Schema getXmlSchema() {
		return xmlSchema;
	}

	public void setXmlSchema(Schema xmlSchema) {
		this.xmlSchema = xmlSchema;
	}

	// ~~~ protected helpers

	protected void setUp(File xmlSchema, String moduleId, Connection dbSchema)
			throws Exception {

		String fileName = xmlSchema.getAbsolutePath() + DIRECTORY_STRUCTURE;

		setXmlSchema(new XmlConverter().fromXml(fileName));
		setDatabaseSchema(getSchema(moduleId, dbSchema));
	}

	protected void setUp(File xmlSchema, Schema dbSchema) {

		String fileName = xmlSchema.getAbsolutePath() + DIRECTORY_STRUCTURE;

		setXmlSchema(new XmlConverter().fromXml(fileName));
		setDatabaseSchema(dbSchema);

	}

	Schema getSchema(String moduleId, Connection conn) {
		return new DbModel(conn).getSchema(moduleId);
	}
}
