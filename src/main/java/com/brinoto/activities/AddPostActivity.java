package com.brinoto.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinoto.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for creating a post: collects a title, a category and one image and/or one video, writes
 * the post under POSTS and mirrors it under the current user's POSTS, then uploads the media to
 * Storage.
 */
public class AddPostActivity extends AppCompatActivity {

    /*
    * Firebase para obtener la referencia del almacenamiento
    * para almacenar las imagenes y videos subidos por el usuario*/
    private StorageReference storageReference;

    /*Para obtener la uri de la imagen o del video*/
    private Uri image;
    /**
     * Image and video are tracked separately, so a post can carry one of each; picking a new file
     * of the same kind replaces the previous one.
     */
    private Uri video;

    /*Vistas para obtener y validar los datos del usuario*/
    private EditText title;
    private TextView addMedia;
    private AppCompatButton submit;
    private Spinner category;
    /** Uploads of the post being sent that have not succeeded yet. */
    private int uploads;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Elegimos nuestro diseno//
        setContentView(R.layout.activity_add_post);

        //nuestra Toolbar//
        Toolbar toolbar = findViewById(R.id.ap_toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //obtenemos la referencia a el almacenamiento//
        storageReference= FirebaseStorage.getInstance().getReference();

        //Obtenemos la vista
        title = findViewById(R.id.ap_name);
        addMedia = findViewById(R.id.ap_addimage);

        //Abrimos el selector para que el usuario escoja una imagen o video
        addMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // The picker offers both images and videos, and onActivityResult sorts the result
                // by its uri text.
                photoPickerIntent.setType("*/*");
                photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                // Request code 0 is not checked in onActivityResult; any RESULT_OK result is
                // treated as a media pick.
                startActivityForResult(photoPickerIntent, 0);
            }
        });

        //Boton para subir los datos
        submit = findViewById(R.id.ap_btn);

        //Subir data
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitData(title.getText().toString());
            }
        });


        //comenzamos con el adaptador////////////////////////////////
        category = findViewById(R.id.ap_category); //inicializamos el spinner de categoria
        List<String> nombre_categoria = new ArrayList<String>();//Creamos el array
        //Agregamos items a nuestro arraylist//
        nombre_categoria.add("Categoria");
        nombre_categoria.add("Comics");
        nombre_categoria.add("Sagas y peliculas");
        nombre_categoria.add("Anime y manga");
        nombre_categoria.add("Videojuegos");
        nombre_categoria.add("Temas variados");

        //Nuestro adaptador//
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner, nombre_categoria) {
        };
        //Inicializamos nuestro "DataAdapter"//
        dataAdapter.setDropDownViewResource(R.layout.spinner);
        category.setAdapter(dataAdapter);

    }

    /*Una vez que tengamos una referencia a nuestra base de datos/almacenamiento, debemos
    * enviar/subir la imagen que tenemos usando su referencia
    * */
    private void submitData(String name) {

        closeKeyboard();

        //Validamos si estan llenas las condiciones necesarias
        if(!name.isEmpty() && !category.getSelectedItem().toString().equals("Categoria") &&(image != null || video != null)){
            // Disabled before any write starts so a second tap cannot push a second post while
            // uploads are running.
            submit.setEnabled(false);

            //comenzando a submit->

            //renferencia de la base de datos//
            final DatabaseReference ref= FirebaseDatabase.getInstance().getReference().child("POSTS").push();

            //referencia de la base de datos//
            final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("USERS").
                    child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("POSTS").child(ref.getKey());

            //referencia de los archivos//
            final DatabaseReference filesRef = ref.child("files");

            //colocar los datos nulos//
            final List<String> defValue = new ArrayList<>();
            // A one-element placeholder list is stored so the likers and dontlikers nodes exist
            // from the start.
            defValue.add("NON NULL");

            //Guardamos los datos del post
                ref.child("title").setValue(name);
                ref.child("creator_uid").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                ref.child("key").setValue(ref.getKey());
                ref.child("likers").setValue(defValue);
                ref.child("dontlikers").setValue(defValue);
                ref.child("creator").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                ref.child("category").setValue(category.getSelectedItem().toString());

                // The user-side copy repeats the post fields, but media URLs are written straight
                // under it rather than under a files child.
                userRef.child("title").setValue(name);
                userRef.child("key").setValue(ref.getKey());
                userRef.child("creator_uid").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                userRef.child("likers").setValue(defValue);
                userRef.child("dontlikers").setValue(defValue);
                userRef.child("creator").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                userRef.child("category").setValue(category.getSelectedItem().toString());

            if(video != null || image != null){
                showSnackbar("Subiendo archivos...", true);
                // Image and video uploads run independently; the screen closes once both have
                // succeeded.
                uploads = (image != null ? 1 : 0) + (video != null ? 1 : 0);
                if (image != null) {
                    // The storage name is the uri's last path segment in the post's own folder, so
                    // picks of other posts with the same last segment never replace it.
                    StorageReference fileRef = storageReference.child("images/" + ref.getKey() + "/" + image.getLastPathSegment());
                    UploadTask uploadTask = fileRef.putFile(image);

                    //Si falla la subida
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            showSnackbar("Ocurrio un error al subir los archivos",false);
                            // The post is taken back, so that a new tap sends it whole
                            ref.setValue(null);
                            userRef.setValue(null);
                            submit.setEnabled(true);
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Another upload of this post failed, and the post was taken back
                            if (submit.isEnabled()) return;

                            Uri downloadUrl = taskSnapshot.getDownloadUrl();

                            try {
                                // Wrapping in URL throws on a malformed string; the catch then
                                // skips both writes but still closes the screen.
                                filesRef.child("image").setValue(new URL(downloadUrl.toString()).toString());
                                userRef.child("image").setValue(new URL(downloadUrl.toString()).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //devolvemos----------//
                            if (--uploads == 0) onBackPressed();

                        }
                    });
                }

                if (video != null) {
                    StorageReference fileRef = storageReference.child("videos/" + ref.getKey() + "/" + video.getLastPathSegment());
                    UploadTask uploadTask = fileRef.putFile(video);

                    //Si falla la subida
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            showSnackbar("Ocurrio un error al subir los archivos",false);
                            // The post is taken back, so that a new tap sends it whole
                            ref.setValue(null);
                            userRef.setValue(null);
                            submit.setEnabled(true);
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Another upload of this post failed, and the post was taken back
                            if (submit.isEnabled()) return;

                            Uri downloadUrl = taskSnapshot.getDownloadUrl();

                            try {
                                filesRef.child("video").setValue(new URL(downloadUrl.toString()).toString());
                                userRef.child("video").setValue(new URL(downloadUrl.toString()).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //devolvemos----------//
                            if (--uploads == 0) onBackPressed();

                        }
                    });
                }
            }else{
                onBackPressed();
            }

        }else{
            showSnackbar("Tienes que llenar todos los campos",false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // A cancelled pick keeps the earlier selection and falls through to refresh the label.
        if(resultCode == RESULT_OK){
            Uri selectedMedia = imageReturnedIntent.getData();
            // The kind is decided by whether the uri text contains "image" or "video"; a uri
            // containing neither is ignored.
            if(selectedMedia.toString().contains("image")){
                image = selectedMedia;

                long fileSizeInBytes = getFileSize(image);
                // Integer division rounds down, e.g. 5243904 bytes gives 5121, which is above 5120
                // (5 MB), so the image is cleared.
                long fileSizeInKB = fileSizeInBytes / 1024;
                if (fileSizeInKB > 5120) {
                    showSnackbar("El limite de tama\u00f1o para una imagen es de 5mb", false);
                    image = null;
                }

            }else if(selectedMedia.toString().contains("video")){
                video = selectedMedia;

                long fileSizeInBytes = getFileSize(video);
                long fileSizeInKB = fileSizeInBytes / 1024;
                // Same rule with a threshold of 102400 (100 MB), e.g. 104858624 bytes gives 102401
                // and clears the video.
                if (fileSizeInKB > 102400) {
                    showSnackbar("El limite de tama\u00f1o para una imagen es de 100mb", false);
                    video = null;
                }
            }


        }
        // The label is rebuilt from scratch on every result so it lists only the current
        // selections, video name first.
        addMedia.setText("A\u00f1adir imagenes o videos");
        addMedia.append("\n");
        if(video != null){
            addMedia.append(getFileName(video));
        }
        if (image != null){
            addMedia.append(getFileName(image));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Prefers the provider's display name for content uris and falls back to the last path segment
     * for any other scheme or when no name is found.
     */
    public String getFileName(Uri uri) {
        String result = null;
        // getScheme() is dereferenced directly, so a uri without a scheme fails here.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            // With no slash, lastIndexOf returns -1 and the whole path is kept.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * The provider's size for content uris, which are no file path, and the file's length for
     * any other.
     */
    private long getFileSize(Uri uri) {
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return new File(uri.getPath()).length();
    }

    private void closeKeyboard(){
        // Guarded because closeKeyboard can run from showSnackbar before title is bound.
        if(title != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
        }

    }

    private void showSnackbar(String text,boolean longer){
        closeKeyboard();
        // The longer message stays until dismissed or replaced, used while uploads are in
        // progress; the other variant auto-hides.
        if(longer){
            Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE).show();
        }else{
            Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
        }
    }
}
