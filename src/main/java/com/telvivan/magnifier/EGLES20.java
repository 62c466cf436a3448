/*
 * Wraps OpenGL ES 2.0 setup for a renderer that extends it. It loads shaders from raw resources
 * into programs, feeds a single vertex attribute, creates 2D, camera-external, depth and
 * framebuffer-backed textures, and switches render targets. The static main activity, set through
 * setMain, supplies the resources and the toast context. numTex is the next free texture unit:
 * most creators give their texture that unit and then advance it, and the Texture keeps the unit
 * so uniformTexture or uniformCameraTexture can later point a sampler at it. Every GL call here
 * needs a current context on the calling thread.
 */
package com.telvivan.magnifier;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class EGLES20 extends GLES20
{
	/**
	 * Set by setMain before any resource-reading method runs. readTextFileFromRawResource, the
	 * resource overloads of createTexture and changeTexture, compileShader's logging and error all
	 * dereference it.
	 */
	static MainActivity main;
	/**
	 * When true, GL status, compile and link results and camera errors go to the log. It also
	 * changes what compileShader and linkProgram return on failure.
	 */
	static boolean showStatus = false;

	/**
	 * Attribute location bound to the shader input vxPos in createProgram and fed by every
	 * setAttribute method, so the two must agree.
	 */
	final static int locVxPos = 0;
	/**
	 * Next texture unit to hand out, counted from GL_TEXTURE0. It is static, so all instances
	 * share it.
	 */
	static int numTex;

	/**
	 * numTex restarts at 0, so textures made before this call keep units that new textures will be
	 * given again; call it before creating textures.
	 */
	protected static void setMain(MainActivity theMain)
	{
		main = theMain;
		numTex = 0;
	}

	/**
	 * Pairs a GL texture name with the unit number it was given and its pixel size. Width and
	 * height stay 0 for textures created without image data until changeTexture or a camera method
	 * fills them.
	 */
	protected class Texture
	{
		int texture = 0;
		int activeTexture = 0;
		int width = 0;
		int height = 0;

		Texture(int theTexture, int theActiveTexture, int theWidth, int theHeight)
		{
			texture = theTexture;
			activeTexture = theActiveTexture;
			width = theWidth;
			height = theHeight;
		}
	}

	/**
	 * Camera preview texture: its GL name is bound to GL_TEXTURE_EXTERNAL_OES, and surfaceTexture
	 * streams frames into it.
	 */
	protected class CameraTexture extends Texture
	{
		SurfaceTexture surfaceTexture = null;

		CameraTexture(int theTexture, int theActiveTexture, int theWidth,
				int theHeight, SurfaceTexture theSurfaceTexture)
		{
			super(theTexture, theActiveTexture, theWidth, theHeight);
			surfaceTexture = theSurfaceTexture;
		}
	}

	/**
	 * Feeds vxPos with one short per vertex equal to its index, so vertex i sees the value i (0,
	 * 1, 2, 3 when size is 4), and the shader must derive positions from that index. Values are
	 * shorts, so size must stay within 32767. GL reads a client-side pointer at draw time, and
	 * while a buffer is bound to GL_ARRAY_BUFFER the pointer is taken as an offset instead, so
	 * call endVBO first.
	 */
	protected void setAttribute(int size)
	{
		short[] arrayPos = new short[size];
		int index = 0;

		for (short a = 0; a < size; a++)
		{
			arrayPos[index] = a;
			index++;
		}

		// Two bytes per short, in native byte order as GL expects. The buffer is direct so GL can
		// read it outside the Java heap.
		ShortBuffer st = ByteBuffer.allocateDirect(arrayPos.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		// Rewinds after put; otherwise GL would start reading past the last element.
		st.put(arrayPos).position(0);

		glVertexAttribPointer(locVxPos, 1, GL_SHORT , false, 0, st);
		glEnableVertexAttribArray(locVxPos);
	}

	/**
	 * Uploads the same index values as setAttribute once into a new buffer object that stays
	 * bound, so the final pointer call takes 0 as a byte offset into it. The buffer name is not
	 * returned.
	 */
	protected void setAttributeVBO(int size)
	{
		short[] arrayPos = new short[size];
		int index = 0;

		for (short a = 0; a < size; a++)
		{
			arrayPos[index] = a;
			index++;
		}

		ShortBuffer st = ByteBuffer.allocateDirect(arrayPos.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		st.put(arrayPos).position(0);

		int[] pos = new int[1];

		glGenBuffers(1, pos, 0);
		glBindBuffer(GL_ARRAY_BUFFER, pos[0]);
		// The size in bytes is capacity times two; for size 4 that is 8 bytes, which the
		// showStatus log should report back.
		glBufferData(GL_ARRAY_BUFFER, st.capacity() * 2, st, GL_STATIC_DRAW);

		if (showStatus)
		{
			int param[] = new int[1];
			glGetBufferParameteriv(GL_ARRAY_BUFFER, GL_BUFFER_SIZE, param, 0);
			Log.d("Hej", "VBO Buffer Size = " + param[0] + " bytes");
		}

		glVertexAttribPointer(locVxPos, 1, GL_SHORT , false, 0, 0);
		glEnableVertexAttribArray(locVxPos);
	}

	/**
	 * Four 2D clip-space corners as bytes, ordered (-1,-1), (1,-1), (-1,1), (1,1), so a triangle
	 * strip over them covers the whole viewport with two triangles.
	 */
	protected void setAttributeRectangle()
	{
		byte[] vertices = {-1, -1, 1, -1, -1, 1, 1, 1};

		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length).order(ByteOrder.nativeOrder());
		bb.put(vertices).position(0);

		glVertexAttribPointer(locVxPos, 2, GL_BYTE, false, 0, bb);
		glEnableVertexAttribArray(locVxPos);
	}

	/**
	 * VBO variant of setAttributeRectangle: 8 bytes are uploaded, one per coordinate, and the
	 * pointer is then an offset of 0 into the bound buffer.
	 */
	protected void setAttributeRectangleVBO()
	{
		byte[] vertices = {-1, -1, 1, -1, -1, 1, 1, 1};

		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length).order(ByteOrder.nativeOrder());
		bb.put(vertices).position(0);

		int[] pos = new int[1];

		glGenBuffers(1, pos, 0);
		glBindBuffer(GL_ARRAY_BUFFER, pos[0]);
		glBufferData(GL_ARRAY_BUFFER, bb.capacity(), bb, GL_STATIC_DRAW);

		if (showStatus)
		{
			int param[] = new int[1];
			glGetBufferParameteriv(GL_ARRAY_BUFFER, GL_BUFFER_SIZE, param, 0);
			Log.d("Hej", "VBO Buffer Size = " + param[0] + " bytes");
		}

		glVertexAttribPointer(locVxPos, 2, GL_BYTE, false, 0, 0);
		glEnableVertexAttribArray(locVxPos);
	}

	/**
	 * An attribute keeps the buffer that was bound when its pointer was set, so unbinding here
	 * right after a setAttribute VBO call leaves that attribute working.
	 */
	protected void endVBO()
	{
		glBindBuffer(GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Reads the whole resource line by line and adds a newline after each line, because readLine
	 * strips them and shader compilers report errors by line. Returns null if reading fails.
	 */
	protected String readTextFileFromRawResource(final int resId)
	{
		final InputStream inputStream = main.getResources().openRawResource(resId);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		String nextLine;
		final StringBuilder body = new StringBuilder();

		try
		{
			while ((nextLine = bufferedReader.readLine()) != null)
			{
				body.append(nextLine);
				body.append('\n');
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			// Closing the reader closes the resource stream under it.
			try
			{
				bufferedReader.close();
			}
			catch (IOException e)
			{
			}
		}

		return body.toString();
	}

	/**
	 * Creates and compiles a shader of the given type from a raw resource. With showStatus off, a
	 * failed compile returns 0. With it on, the result and info log are logged and the handle is
	 * returned either way, so callers' 0 checks catch failures only in the quiet mode.
	 */
	protected int compileShader(int resId, int shaderType)
	{
		final String shaderSource = readTextFileFromRawResource(resId);
		final int shaderHandle = glCreateShader(shaderType);

		glShaderSource(shaderHandle, shaderSource);
		glCompileShader(shaderHandle);

		if (showStatus)
		{
			String resName = main.getResources().getResourceEntryName(resId);

			int param[] = new int[1];
			glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, param, 0);

			if (param[0] == GL_TRUE)
			{
				Log.d("Hej", resName + ": Compilation successful");
			}
			else if (param[0] == GL_FALSE)
			{
				Log.d("Hej", resName + ": Compilation failed");
			}

			if (param[0] == GL_FALSE)
			{
				Log.d("Hej", glGetShaderInfoLog(shaderHandle));
			}

		}
		else
		{
			int param[] = new int[1];
			glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, param, 0);

			if (param[0] == GL_FALSE)
				return 0;
		}

		return shaderHandle;
	}

	/**
	 * Compiles both stages, returning 0 at the first one that fails, then attaches both to a new
	 * program. Deleting the shaders right after attaching only marks them; GL frees them once they
	 * are detached or the program is deleted. The program is not linked yet, so attribute
	 * locations can still be bound.
	 */
	protected int compileProgram(int vResId, int fResId)
	{
		int vShaderHandle = compileShader(vResId, GL_VERTEX_SHADER);

		if (vShaderHandle == 0)
			return 0;

		int fShaderHandle = compileShader(fResId, GL_FRAGMENT_SHADER);

		if (fShaderHandle == 0)
			return 0;

		int programHandle = glCreateProgram();
		glAttachShader(programHandle, vShaderHandle);
		glAttachShader(programHandle, fShaderHandle);
		glDeleteShader(vShaderHandle);
		glDeleteShader(fShaderHandle);

		return programHandle;
	}

	/**
	 * Links the program and, as in compileShader, reports failure as 0 only when showStatus is
	 * off.
	 */
	protected int linkProgram(int programHandle)
	{
		glLinkProgram(programHandle);

		if (showStatus)
		{
			int param[] = new int[1];
			glGetProgramiv(programHandle, GL_LINK_STATUS, param, 0);

			if (param[0] == GL_TRUE)
			{
				Log.d("Hej", "Link successful");
			}
			else if (param[0] == GL_FALSE)
			{
				Log.d("Hej", "Link failed");
			}

			if (param[0] == GL_FALSE)
			{
				Log.d("Hej", glGetProgramInfoLog(programHandle));
			}

		}
		else
		{
			int param[] = new int[1];
			glGetProgramiv(programHandle, GL_LINK_STATUS, param, 0);

			if (param[0] == GL_FALSE)
				return 0;
		}

		return programHandle;
	}

	/**
	 * vxPos must be bound to locVxPos between compile and link, because attribute bindings take
	 * effect at link time. This lets the setAttribute methods feed the shader without looking the
	 * location up. Returns 0 if compiling fails, or if linking fails with showStatus off.
	 */
	protected int createProgram(int vResId, int fResId)
	{
		int rc = compileProgram(vResId, fResId);

		if (rc == 0)
			return rc;

		glBindAttribLocation(rc, locVxPos, "vxPos");

		rc = linkProgram(rc);

		return rc;
	}

	/**
	 * With inScaled off, the bitmap keeps its stored pixel size instead of being scaled to screen
	 * density. A decode failure returns null without taking a texture unit.
	 */
	protected Texture createTexture(int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), resId, options);

		return bitmap != null ? createTexture(bitmap) : null;
	}

	/**
	 * Decodes from a file path instead of a resource; on failure it returns null and numTex is
	 * unchanged.
	 */
	protected Texture createTexture(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		return bitmap != null ? createTexture(bitmap) : null;
	}

	/**
	 * Makes unit numTex active and binds a new 2D texture there with repeat wrapping and nearest
	 * filtering, then uploads the bitmap as level 0. A null bitmap still takes a unit and yields
	 * an empty 0x0 texture for changeTexture to fill. Example: with numTex 2 the texture lands on
	 * GL_TEXTURE2, and numTex becomes 3.
	 */
	protected Texture createTexture(Bitmap bitmap)
	{
		glActiveTexture(GL_TEXTURE0 + numTex);

		int[] pos = {0};

		glGenTextures(1, pos, 0);
		glBindTexture(GL_TEXTURE_2D, pos[0]);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);

		if (bitmap == null)
		{
			return new Texture(pos[0], numTex++, 0, 0);
		}
		else
		{
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			return new Texture(pos[0], numTex++, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/**
	 * Gives the same result as createTexture with a null bitmap: an empty texture on its own unit.
	 */
	protected Texture createTexture()
	{
		glActiveTexture(GL_TEXTURE0 + numTex);

		int[] pos = {0};

		glGenTextures(1, pos, 0);
		glBindTexture(GL_TEXTURE_2D, pos[0]);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);

		return new Texture(pos[0], numTex++, 0, 0);
	}

	/**
	 * Decodes like createTexture, but the resulting texture uses trilinear mipmap filtering for
	 * minification.
	 */
	protected Texture createTextureWithMipmap(int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), resId, options);

		return bitmap != null ? createTextureWithMipmap(bitmap) : null;
	}

	protected Texture createTextureWithMipmap(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		return bitmap != null ? createTextureWithMipmap(bitmap) : null;
	}

	/**
	 * glGenerateMipmap must follow the upload, since it builds the smaller levels from level 0.
	 * The bitmap must be non-null because its size is read. In OpenGL ES 2.0, mipmap generation
	 * and REPEAT wrapping need power-of-two sizes, for example 256x128.
	 */
	protected Texture createTextureWithMipmap(Bitmap bitmap)
	{
		glActiveTexture(GL_TEXTURE0 + numTex);

		int[] pos = {0};

		glGenTextures(1, pos, 0);
		glBindTexture(GL_TEXTURE_2D, pos[0]);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		glGenerateMipmap(GL_TEXTURE_2D);

		return new Texture(pos[0], numTex++, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * Replaces the image of an existing texture and updates its stored size, keeping its name and
	 * unit. It binds on whichever unit is active at the time, not on texture.activeTexture, so
	 * that unit's 2D binding changes. A null bitmap returns false and leaves the texture as it
	 * was.
	 */
	protected boolean changeTexture(Texture texture, Bitmap bitmap)
	{
		if (bitmap == null)
			return false;

		glBindTexture(GL_TEXTURE_2D, texture.texture);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		texture.width = bitmap.getWidth();
		texture.height = bitmap.getHeight();

		return true;
	}

	/**
	 * Decodes at stored pixel size, as createTexture does, and returns false if decoding fails.
	 */
	protected boolean changeTexture(Texture texture, int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), resId, options);

		if (bitmap == null)
		{
			if (showStatus)
				Log.d("Hej", "Cannot read from file!");

			return false;
		}

		return changeTexture(texture, bitmap);
	}

	protected boolean changeTexture(Texture texture, String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap == null)
		{
			if (showStatus)
				Log.d("Hej", "Cannot read from file!");

			return false;
		}

		return changeTexture(texture, bitmap);
	}

	/**
	 * numTex drops only when the name was a texture before the delete and is gone after it, and
	 * only for the last unit taken, so a later texture never gets a unit still in use. Deleting the
	 * same Texture twice lowers the count once.
	 */
	protected void deleteTexture(Texture texture)
	{
		boolean oldStatus = glIsTexture(texture.texture);
		glDeleteTextures(1, new int[] {texture.texture}, 0);
		boolean newStatus = glIsTexture(texture.texture);

		// Example: with numTex 3, deleting the texture on unit 2 makes numTex 2, while deleting
		// the one on unit 0 leaves it at 3.
		if (oldStatus && !newStatus && texture.activeTexture == numTex - 1)
			numTex--;
	}

	/**
	 * Points the sampler uniform at the texture's unit, then binds the texture on that unit and
	 * leaves that unit active. glUniform1i applies to the program currently in use, so the program
	 * owning name must be in use.
	 */
	protected void uniformTexture(int name, Texture texture)
	{
		glUniform1i(name, texture.activeTexture);
		glActiveTexture(GL_TEXTURE0 + texture.activeTexture);
		glBindTexture(GL_TEXTURE_2D, texture.texture);
	}

	/**
	 * Generates a texture name for unit numTex but neither binds it nor advances numTex, so the
	 * next texture created gets the same unit number. createSurfaceTexture and connectCamera
	 * complete the setup.
	 */
	protected Texture createPreSurfaceTexture()
	{
		if (showStatus)
		{
			String extensions = glGetString(GL_EXTENSIONS);

			if (extensions.contains("GL_OES_EGL_image_external"))
				Log.d("Hej", "GL_OES_EGL_image_external extension is available!");
			else
				Log.d("Hej", "GL_OES_EGL_image_external extension is not available!");
		}

		glActiveTexture(GL_TEXTURE0 + numTex);
		int[] pos = {0};
		glGenTextures(1, pos, 0);

		return new Texture(pos[0], numTex, 0, 0);
	}

	/**
	 * SurfaceTexture streams image frames into the given GL texture name and treats it as a
	 * GL_TEXTURE_EXTERNAL_OES texture.
	 */
	protected SurfaceTexture createSurfaceTexture(Texture preTexture)
	{
		return new SurfaceTexture(preTexture.texture);
	}

	/**
	 * Registers the listener, then routes the camera preview into the SurfaceTexture and starts
	 * the preview. Errors are only logged and the preview size is read anyway, so the returned
	 * width and height do not show that the preview started. camera must be non-null.
	 */
	protected Texture connectCamera(Camera camera,
			SurfaceTexture surfaceTexture,
			Texture preTexture,
			SurfaceTexture.OnFrameAvailableListener listenerOnFrameAvailable)
	{
		surfaceTexture.setOnFrameAvailableListener(listenerOnFrameAvailable);

		try
		{
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();

			if (showStatus)
				Log.d("Hej", "Camera started preview OK");
		}
		catch (Exception e)
		{
			if (showStatus)
				Log.d("Hej", "Camera error: " + e);
		}

		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		preTexture.width = previewSize.width;
		preTexture.height = previewSize.height;

		return preTexture;
	}

	/**
	 * Allocates an external texture for camera frames and reserves as many units as
	 * GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES reports for one external sampler. That many names are
	 * generated, but only the first is bound and returned. Example: numTex 1 with a required count
	 * of 2 gives the texture unit 1 and leaves numTex at 3, and a reported 0 is raised to 1.
	 * Unlike connectCamera, this only sets the preview texture and does not start the preview.
	 */
	protected CameraTexture createCameraTexture(Camera camera,
			SurfaceTexture.OnFrameAvailableListener listenerOnFrameAvailable)
	{
		if (showStatus)
		{
			String extensions = glGetString(GL_EXTENSIONS);

			if (extensions.contains("GL_OES_EGL_image_external"))
				Log.d("Hej", "GL_OES_EGL_image_external extension is available!");
			else
				Log.d("Hej", "GL_OES_EGL_image_external extension is not available!");
		}

		int[] num = new int[1];
		glGetTexParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES, num, 0);

		glActiveTexture(GL_TEXTURE0 + numTex);
		// Always generate at least one texture
		num[0] = Math.max(num[0], 1);
		int[] pos = new int[num[0]];
		glGenTextures(num[0], pos, 0);

		if (showStatus)
			Log.d("Hej", "Generated " + num[0] + " textures for camera!");

		glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pos[0]);
		// The external-image extension allows no mipmap filtering on this target; nearest is
		// chosen for both filters.
		glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		SurfaceTexture st = new SurfaceTexture(pos[0]);
		st.setOnFrameAvailableListener(listenerOnFrameAvailable);

		// A null camera still reserves the units and returns a 0x0 texture that setCameraTexture
		// can connect later.
		if (camera == null)
		{
			if (showStatus)
				Log.d("Hej", "No camera");

			int t = numTex;

			numTex += num[0];

			return new CameraTexture(pos[0], t, 0, 0, st);
		}

		try
		{
			camera.setPreviewTexture(st);

			if (showStatus)
				Log.d("Hej", "Camera started preview OK");
		}
		catch (Exception e)
		{
			if (showStatus)
				Log.d("Hej", "Camera error: " + e);
		}

		Camera.Size previewSize = camera.getParameters().getPreviewSize();

		int t = numTex;

		numTex += num[0];

		return new CameraTexture(pos[0], t, previewSize.width, previewSize.height, st);
	}

	/**
	 * Reserves units the same way as the camera overload but without a camera. setCameraTexture
	 * attaches one later and fills in the size.
	 */
	protected CameraTexture createCameraTexture(SurfaceTexture.OnFrameAvailableListener listenerOnFrameAvailable)
	{
		if (showStatus)
		{
			String extensions = glGetString(GL_EXTENSIONS);

			if (extensions.contains("GL_OES_EGL_image_external"))
				Log.d("Hej", "GL_OES_EGL_image_external extension is available!");
			else
				Log.d("Hej", "GL_OES_EGL_image_external extension is not available!");
		}

		int[] num = new int[1];
		glGetTexParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES, num, 0);

		glActiveTexture(GL_TEXTURE0 + numTex);
		// Always generate at least one texture
		num[0] = Math.max(num[0], 1);
		int pos[] = new int[num[0]];
		glGenTextures(num[0], pos, 0);

		if (showStatus)
			Log.d("Hej", "Generated " + num[0] + " textures for camera!");

		glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pos[0]);
		glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		SurfaceTexture st = new SurfaceTexture(pos[0]);
		st.setOnFrameAvailableListener(listenerOnFrameAvailable);

		int t = numTex;
		numTex += num[0];

		return new CameraTexture(pos[0], t, 0, 0, st);
	}

	/**
	 * Routes the camera preview into the existing SurfaceTexture and copies the preview size into
	 * the texture; it does not start the preview. Failures are only logged, and the size is read
	 * regardless. Returns the same object it was given.
	 */
	protected CameraTexture setCameraTexture(Camera camera, CameraTexture cameraTexture)
	{
		try
		{
			camera.setPreviewTexture(cameraTexture.surfaceTexture);

			if (showStatus)
				Log.d("Hej", "Camera started preview OK");
		}
		catch (Exception e)
		{
			if (showStatus)
				Log.d("Hej", "Camera error: " + e);
		}

		Camera.Size previewSize = camera.getParameters().getPreviewSize();

		cameraTexture.width = previewSize.width;
		cameraTexture.height = previewSize.height;

		return cameraTexture;
	}

	/**
	 * Passing null detaches the current preview target from the camera; exceptions are only
	 * logged.
	 */
	protected void clearCameraTexture(Camera camera)
	{
		try
		{
			camera.setPreviewTexture(null);

			if (showStatus)
				Log.d("Hej", "Camera stopped preview OK");
		}
		catch (Exception e)
		{
			if (showStatus)
				Log.d("Hej", "Camera error: " + e);
		}
	}

	/**
	 * Binds on GL_TEXTURE_EXTERNAL_OES, the target camera textures use, so the shader must sample
	 * this unit with samplerExternalOES.
	 */
	protected void uniformCameraTexture(int name, Texture texture)
	{
		glUniform1i(name, texture.activeTexture);
		glActiveTexture(GL_TEXTURE0 + texture.activeTexture);
		glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.texture);
	}

	/**
	 * Uses a substring match on the extension list, so any extension whose name contains
	 * OES_depth_texture also counts.
	 */
	protected boolean testDepthTextureExtension()
	{
		String s = glGetString(GL_EXTENSIONS);

		if (s.contains("OES_depth_texture"))
		{
			if (showStatus)
				Log.d("Hej", "OES_depth_texture extension is available!");

			return true;
		}
		else
		{
			if (showStatus)
				Log.d("Hej", "OES_depth_texture extension is not available!");

			return false;
		}
	}

	/**
	 * Requires OES_depth_texture. The framebuffer with the texture as its depth attachment is kept
	 * as the returned FBOTexture's fboId, with no renderbuffer.
	 */
	protected Texture createDepthTexture(int width, int height)
	{
		if (showStatus)
		{
			String s = glGetString(GL_EXTENSIONS);

			if (s.contains("OES_depth_texture"))
				Log.d("Hej", "OES_depth_texture extension is available!");
			else
				Log.d("Hej", "OES_depth_texture extension is not available!");
		}

		int[] frameBuffer = {0};
		int[] renderID = {0};

		glActiveTexture(GL_TEXTURE0 + numTex);
		glGenTextures(1, renderID, 0);
		glBindTexture(GL_TEXTURE_2D, renderID[0]);
		// A null pixel pointer allocates storage without data. GL_DEPTH_COMPONENT with
		// GL_UNSIGNED_INT is a combination defined by OES_depth_texture.
		glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_DEPTH_COMPONENT, width, height, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_INT, null);
		glTexParameteri(GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);

		glGenFramebuffers(1, frameBuffer, 0);
		glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
		glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D,
				renderID[0], 0);

		// The completeness check is only logged; the texture is returned whatever the status.
		if (showStatus)
			Log.d("Hej", "DepthTexture " + (glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE ? "OK" : "FAIL"));

		// Binds the default framebuffer again, so drawing goes to the screen until renderToTexture
		// selects this one.
		glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		return new FBOTexture(renderID[0], numTex++, width, height, frameBuffer[0], 0);
	}

	/**
	 * A Texture that is also the color or depth attachment of a framebuffer. renderBufferId is 0
	 * when no renderbuffer was created.
	 */
	protected class FBOTexture extends Texture
	{
		int fboId = 0;
		int renderBufferId = 0;

		FBOTexture(int theTexture,
				int theActiveTexture, int theWidth, int theHeight, int theFboId, int theRenderBufferId)
		{
			super(theTexture, theActiveTexture, theWidth, theHeight);
			fboId = theFboId;
			renderBufferId = theRenderBufferId;
		}
	}

	/**
	 * Builds a framebuffer whose only attachment is an RGBA8 renderbuffer rather than a texture,
	 * so it cannot be sampled as a texture. Returns the framebuffer name, or 0 if any GL error was
	 * raised along the way. The renderbuffer name is not returned, because deleteFrameBuffer reads
	 * it back from the attachment. Both objects are left bound.
	 */
	public int createFrameBuffer(int width, int height)
	{
		glGetError(); //Just to clear the last error

		// Slot 0 receives the framebuffer name and slot 1 the renderbuffer name.
		int[] handles = new int[2];

		// Framebuffer
		glGenFramebuffers(1, handles, 0);
		glBindFramebuffer(GL_FRAMEBUFFER, handles[0]);

		// Renderbuffer
		glGenRenderbuffers(1, handles, 1);
		glBindRenderbuffer(GL_RENDERBUFFER, handles[1]);
		// GL_RGBA8_OES is an extension format; core ES 2.0 renderbuffers offer only 16-bit color
		// formats such as RGBA4 or RGB565.
		glRenderbufferStorage(GL_RENDERBUFFER, GLES11Ext.GL_RGBA8_OES, width, height);
		glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, handles[1]);

		int error = glGetError();

		return (error == GL_NO_ERROR ? handles[0] : 0);
	}

	public void setFrameBuffer(int bufferId)
	{
		glBindFramebuffer(GL_FRAMEBUFFER, bufferId);
	}

	/**
	 * Binds the framebuffer only to read which renderbuffer its color attachment holds, then binds
	 * the screen again and deletes both objects.
	 */
	public void deleteFrameBuffer(int bufferId)
	{
		setFrameBuffer(bufferId);

		final int[] handles = new int[1];
		glGetFramebufferAttachmentParameteriv(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, handles, 0);

		setFrameBuffer(0);

		glDeleteRenderbuffers(1, handles, 0);
		glDeleteFramebuffers(1, new int[] { bufferId }, 0);
	}

	/**
	 * Only createDepthTexture and initFBO keep a framebuffer with their texture. Any other texture
	 * has none, and the screen's is bound.
	 */
	protected void renderToTexture(Texture texture)
	{
		// Overloads are chosen by static type. A variable declared as FBOTexture picks the version
		// below, which also sets the viewport; declared as Texture, this one runs and leaves the
		// viewport unchanged.
		glBindFramebuffer(GL_FRAMEBUFFER, texture instanceof FBOTexture ? ((FBOTexture) texture).fboId : 0);
	}

	protected void renderToScreen()
	{
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	/**
	 * Builds a framebuffer with an RGBA texture as its color attachment and, when useDepthBuffer
	 * is set, a 16-bit depth renderbuffer. The handles array is reused for each generate call, so
	 * each name is copied out right away. The texture is bound on whichever unit is active, but
	 * the returned object gets unit numTex, which uniformTexture binds it to later. On return the
	 * framebuffer is unbound, while the texture and renderbuffer stay bound until endFBO.
	 */
	protected FBOTexture initFBO(int width, int height, boolean useDepthBuffer)
	{
		int fboId;
		int renderBufferId;
		int renderTextureId;

		final int[] handles = new int[1];

		// Create frame buffer.
		glGenFramebuffers(1, handles, 0);

		fboId = handles[0];

		// Create texture to render to.
		glGenTextures(1, handles, 0);

		renderTextureId = handles[0];

		// Create render buffer.
		if (useDepthBuffer)
		{
			glGenRenderbuffers(1, handles, 0);

			renderBufferId = handles[0];
		}
		else
		{
			renderBufferId = 0;
		}

		// Bind frame buffer, and all subsequent operations will affect it
		glBindFramebuffer(GL_FRAMEBUFFER, fboId);

		// Bind texture object, and all subsequent operations will affect it
		glBindTexture(GL_TEXTURE_2D, renderTextureId);

		// Allocates width by height RGBA storage with no data; rendering into the framebuffer
		// fills it.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

		// Sets filtering parameters
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL_NEAREST);

		// Bind render buffer, and all subsequent operations will affect it.
		if (useDepthBuffer)
			glBindRenderbuffer(GL_RENDERBUFFER, renderBufferId);

		if (useDepthBuffer)
			glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);

		// Associate the texture image with the FBO, here its
		// attached to the texture
		glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTextureId, 0);

		// Associate the depth buffer with the FBO
		if (useDepthBuffer)
			glFramebufferRenderbuffer(GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBufferId);

		// Makes the screen the render target again before returning.
		renderToScreen();

		return new FBOTexture(renderTextureId, numTex++, width, height, fboId, renderBufferId);
	}

	/**
	 * Clears the 2D texture binding on the active unit and the renderbuffer and framebuffer
	 * bindings left by initFBO or createFrameBuffer.
	 */
	public void endFBO()
	{
		glBindTexture(GL_TEXTURE_2D, 0);
		glBindRenderbuffer(GL_RENDERBUFFER, 0);
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	/**
	 * Also sets the viewport to the texture size, so a 512x256 target is covered in full. Going
	 * back to the screen needs its own glViewport call, because renderToScreen does not make one.
	 */
	public void renderToTexture(FBOTexture texture)
	{
		glBindFramebuffer(GL_FRAMEBUFFER, texture.fboId);
		glViewport(0, 0, texture.width, texture.height);
	}

	/**
	 * Makes the same calls as the Texture overload in a different order, with the same result,
	 * since glUniform1i takes a unit index rather than a texture name.
	 */
	public void uniformTexture(int name, FBOTexture texture)
	{
		glActiveTexture(GLES20.GL_TEXTURE0 + texture.activeTexture);
		glBindTexture(GLES20.GL_TEXTURE_2D, texture.texture);
		glUniform1i(name, texture.activeTexture);
	}

	/**
	 * Shows a long toast, using main as its context.
	 */
	protected void error(String message)
	{
		Toast.makeText(main, message, Toast.LENGTH_LONG).show();
	}
}
