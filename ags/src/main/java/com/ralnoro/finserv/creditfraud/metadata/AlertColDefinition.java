/*
 * Describes one alert column: its name, a data type parsed from an SQL type name, a length, and an
 * optional nullability and position set afterwards. The constructor validates the type through
 * DataType.getType and uses a default length of 8 when none is given.
 */
package com.ralnoro.finserv.creditfraud.metadata;

/**
 * Alert column object encapsulating the details description of an alert.
 *
 */
public class AlertColDefinition {

    /**
     * Each constant carries the SQL type name it is matched against and printed as; CHAR maps to
     * CHARACTER and VARCHAR to CHARACTER VARYING.
     */
    public enum DataType {
        BIGINT("BIGINT"), CHAR("CHARACTER"), VARCHAR("CHARACTER VARYING"), DECIMAL("DECIMAL"), INTEGER("INTEGER"), SMALLINT("SMALLINT"), TIMESTAMP(
                "TIMESTAMP");

        String type;

        private DataType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }

        /**
         * Trims the input and compares it exactly, case included, with each name in turn. "
         * CHARACTER VARYING " gives VARCHAR, while "varchar" throws IllegalArgumentException, and
         * a null type throws NullPointerException at trim.
         */
        public static DataType getType(String type) {

            DataType dataType;
            if (type.trim().equals(BIGINT.type)) {
                dataType = BIGINT;
            }
            else if (type.trim().equals(CHAR.type)) {
                dataType = CHAR;
            }
            else if (type.trim().equals(VARCHAR.type)) {
                dataType = VARCHAR;
            }
            else if (type.trim().equals(DECIMAL.type)) {
                dataType = DECIMAL;
            }
            else if (type.trim().equals(INTEGER.type)) {
                dataType = INTEGER;
            }
            else if (type.trim().equals(SMALLINT.type)) {
                dataType = SMALLINT;
            }
            else if (type.trim().equals(TIMESTAMP.type)) {
                dataType = TIMESTAMP;
            }
            else {
                throw new IllegalArgumentException("Unsupported alert datatype " + type);
            }

            return dataType;
        }
    }

    String name;
    DataType dataType;
    Integer length;
    /**
     * isNullable and ordinalPos stay null until their setters are called.
     */
    Boolean isNullable;
    Integer ordinalPos;

    // CONSTRUCTORS
    /**
     * Constructor
     * 
     * @param name - column name
     * @param type - column type
     * @param length - column length, or null for the default length
     */
    public AlertColDefinition(String name, String type, Integer length) throws IllegalArgumentException {

        try {
            this.dataType = DataType.getType(type);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported alert metatype " + type + " for field " + name);
        }

        this.name = name;
        this.length = length;
        
        // A null length is replaced by calculateLength, which returns 8, so getLength never
        // returns null after construction.
        if (this.length == null) {
            this.length = calculateLength();
        }

    }

    // HELPER METHODS
    private int calculateLength() {
        return 8;
    }

    // ACCESSORS / MUTATORS
    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the type
     */
    public DataType getDataType() {
        return this.dataType;
    }

    /**
     * @return the length
     */
    public Integer getLength() {
        return this.length;
    }

    /**
     * @return the isNullable
     */
    public Boolean getIsNullable() {
        return this.isNullable;
    }

    /**
     * @param isNullable the isNullable to set
     */
    public void setIsNullable(Boolean isNullable) {
        this.isNullable = isNullable;
    }

    /**
     * @return the ordinalPos
     */
    public Integer getOrdinalPos() {
        return this.ordinalPos;
    }

    /**
     * @param ordinalPos the ordinalPos to set
     */
    public void setOrdinalPos(Integer ordinalPos) {
        this.ordinalPos = ordinalPos;
    }
}
