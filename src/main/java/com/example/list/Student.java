/*
 * Holds one student's details as strings. They are set once in the constructor, never changed, and
 * read through plain getters.
 */
package com.example.list;

/**
 * 同一考场的学生
 */
public class Student {

	private String name;
	private String school;
	private String classroom;
	private String seatnumber;
	private String grade;
	private String qq;
	private String weixin;

	/**
	 * Arguments must come in field order: name, school, classroom, seat number, grade, qq, weixin.
	 */
	public Student(String name, String school, String classroom,
			String seatnumber, String grade, String qq, String weixin) {
		this.name = name;
		this.school = school;
		this.classroom = classroom;
		this.seatnumber = seatnumber;
		this.grade = grade;
		this.qq = qq;
		this.weixin = weixin;
	}

	public String getName() {
		return name;
	}

	public String getSchool() {
		return school;
	}

	public String getClassroom() {
		return classroom;
	}

	public String getSeatnumber() {
		return seatnumber;
	}

	public String getGrade() {
		return grade;
	}

	public String getQq() {
		return qq;
	}
}
