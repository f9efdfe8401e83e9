package com.jaldeza.delivery.deployer.jpa.domain;

import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Status columns shared by the execution, pipeline and step tables. Setting a status stamps the
 * times: IN_PROGRESS the start, SUCCESS and FAILED the end.
 */
@MappedSuperclass
public abstract class StateEntity {

	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS", nullable = false)
	private Status status;

	@Column(name = "STATUS_MESSAGE", length = 4000)
	private String statusMessage;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME")
	private Date endTime;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
		if (status == Status.IN_PROGRESS) {
			if (startTime == null) {
				startTime = new Date();
			}
			endTime = null;
		} else if (status == Status.SUCCESS || status == Status.FAILED) {
			endTime = new Date();
		}
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public ZonedDateTime getStartTime() {
		return toZonedDateTime(startTime);
	}

	public ZonedDateTime getEndTime() {
		return toZonedDateTime(endTime);
	}

	private static ZonedDateTime toZonedDateTime(Date date) {
		return date == null ? null : ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Equal for the same class only; the subclasses add their keys. Status and times are left out
	 * so that an entity keeps its place in a hash set when its status changes.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o || (o != null && getClass() == o.getClass());
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}
}
