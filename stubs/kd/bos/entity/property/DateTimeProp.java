// Stand-in for the Cosmic platform's DateTimeProp: a date and time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
